/*
 * One history row parsed by Gson and rendered by updatePoinUI; the JSON key id_poin fills idPoin.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class PelanggaranData(
    val tanggal: String,
    val nama_pelanggaran: String,
    val bobot: Int,
    @SerializedName("id_poin") val idPoin: String?
)
