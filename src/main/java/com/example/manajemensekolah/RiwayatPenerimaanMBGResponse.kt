package com.example.manajemensekolah

// Data Class (Respon Utama)
data class RiwayatPenerimaanMBGResponse(
    val success: Boolean,
    val message: String?,
    val data: List<RiwayatPenerimaanData>? // Data berupa list dari History
)
