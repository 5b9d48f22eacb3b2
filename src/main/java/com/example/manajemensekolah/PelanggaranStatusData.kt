package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

/**
 * idPoin is filled from id_poin, id or id_pelanggaran, whichever key is present.
 */
data class PelanggaranStatusData(
    val kategori: String,
    val jumlah: Int,
    val warna: String?,
    // Mapping id_poin dari beberapa kemungkinan nama kolom
    @SerializedName(value = "id_poin", alternate = ["id", "id_pelanggaran"]) val idPoin: String? = null
)
