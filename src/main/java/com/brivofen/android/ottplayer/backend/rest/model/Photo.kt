/*
 * Gson-mapped image entry that pairs a type string with its URL, both nullable.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

data class Photo (

       @SerializedName("type")
       val type: String?,
       @SerializedName("url")
       val url : String?

)
