package com.example.manajemensekolah

// Data class untuk satu entri absensi
data class RiwayatData(
    val tgl_absen: String,
    val jam_masuk: String,
    val jam_pulang: String?,
    val status_masuk: String?,
    val status_pulang: String?
)
