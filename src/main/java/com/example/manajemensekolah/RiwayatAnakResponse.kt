package com.example.manajemensekolah

// Model untuk membongkar data riwayat spesifik per anak
data class RiwayatAnakResponse(
    val success: Boolean,
    val message: String?,
    val id_siswa: String?,
    val nama_siswa: String?,
    val data: List<RiwayatData>?
)
