/*
 * Location settings response whose coordinates and radius keep whatever JSON type arrives.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class PengaturanResponse(

    val success: Boolean,

    val message: String? = null,

    val latitude: Any?,

    val longitude: Any?,

    @SerializedName(value = "radius_meter", alternate = ["radius"])
    val radius_meter: Any?

)
