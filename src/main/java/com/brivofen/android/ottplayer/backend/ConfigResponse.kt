package com.brivofen.android.ottplayer.backend

/**
 * Answer of the config download; serverTime is in seconds.
 */
class ConfigResponse {
    var data: Data? = null

    class Data {
        var devPIN: String? = null
        /**
         * Keeps 0 when the answer has no such field.
         */
        var serverTime: Long = 0
        var baseUrl: String? = null
        var apiVersion: String? = null
        var loginDomain: String? = null
        var hockeyAppId: String? = null
    }
}
