package com.brivofen.android.ottplayer.databasemodule.model

/**
 * One programme as stored in the EPG tables; times are epoch seconds. hasReminder is not a column:
 * EPG loads fill it from the reminders table.
 */
data class EpgDbModel(
        val stop: Long,
        val majorCategory: String?,
        val title: String?,
        val start: Long,
        val channelName: String?,
        val channelId: String?,
        val vendorSubtitle: String?,
        val valid: Long,
        val categories: List<String>?,
        val year: String?,
        val originalTitle: String?,
        val shortSummary: String?,
        val country: List<String>?,
        val actors: List<String>?,
        val episode: String?,
        val season: String?,
        val ageRestriction: String?,
        val overallRating: Double?,
        val cover: String?,
        val thumbnail: String?,
        val directors: List<String>?) {
    /**
     * Declared in the body rather than the constructor, so equals, hashCode, toString and copy
     * leave it out; a copy() starts again with false.
     */
    var hasReminder: Boolean = false
}
