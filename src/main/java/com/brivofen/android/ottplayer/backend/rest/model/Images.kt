package com.brivofen.android.ottplayer.backend.rest.model

/**
 * Channel logo paths, relative to baseURL.
 */
class Images {
    /**
     * Each png path below is joined to this base to form the full logo address.
     */
    var baseURL: String? = null
    var png350White: String? = null
    var png350LeftWhite: String? = null
    var png700White: String? = null
}
