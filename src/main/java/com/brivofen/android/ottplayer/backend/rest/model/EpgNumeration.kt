/*
 * Episode and season numbers that Gson reads from capitalized JSON keys, kept as nullable strings.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class EpgNumeration(
        @SerializedName("EpisodeNumber")
       val episodeNumber: String?,
        @SerializedName("SeasonNumber")
       val seasonNumber: String?

)
