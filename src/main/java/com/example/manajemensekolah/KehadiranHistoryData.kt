package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

// Struktur data yang cocok dengan JSON
data class KehadiranHistoryData(
    @SerializedName("id_siswa") val idSiswa: String?,
    @SerializedName("nama_siswa") val nama: String?,

    @SerializedName(value = "status_hadir", alternate = ["nama_pelanggaran"])
    val status: String?,

    @SerializedName(value = "keterangan", alternate = ["bobot"])
    val sub: Any?
)
