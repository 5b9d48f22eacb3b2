/*
 * Holds a schedule reply, read by Gson: a success flag, an optional message, the activity name and
 * four attendance time bounds, each of which may be null.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class JadwalResponse(
    val success: Boolean,
    val message: String? = null,

    // @SerializedName: Menerima kunci JSON "kegiatan" maupun "nama_kegiatan"
    @SerializedName(value = "kegiatan", alternate = ["nama_kegiatan"])
    val kegiatan: String?,

    val jam_masuk_batas: String?,
    val jam_masuk_tutup: String?,
    val jam_pulang_awal: String?,
    val jam_pulang_batas: String?
)
