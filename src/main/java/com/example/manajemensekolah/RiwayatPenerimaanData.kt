package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

// Data Class (Klas Data untuk Penerimaan)
data class RiwayatPenerimaanData(
    val tanggal: String,
    @SerializedName("jam")
    val jam: String,
    val jml_terima: Int,
    val jml_kembali: Int,
    val nama_pengirim: String,
    val foto_kedatangan: String?, // Bisa null jika tidak ada
    val foto_menu: String?
)
