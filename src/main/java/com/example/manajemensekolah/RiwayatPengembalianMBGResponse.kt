package com.example.manajemensekolah

// Response utama dari API
data class RiwayatPengembalianMBGResponse(
    val success: Boolean,
    val message: String?,
    val data: List<RiwayatPengembalianData>?
)
