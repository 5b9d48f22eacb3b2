/*
 * Holds one history entry, which is tanggal, jam (read via the "jam" key), the jml_kembali count,
 * nama_penerima and a nullable foto_pengambilan.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class RiwayatPengembalianData(
    val tanggal: String,
    @SerializedName("jam")
    val jam: String,
    val jml_kembali: Int,
    val nama_penerima: String,
    val foto_pengambilan: String?
)
