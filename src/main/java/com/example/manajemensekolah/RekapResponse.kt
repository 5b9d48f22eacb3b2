package com.example.manajemensekolah

// Model untuk merespon data rekap kehadiran yang menyertakan list riwayat
data class RekapResponse(
    val success: Boolean,
    val message: String? = null,
    val sakit: Int,
    val izin: Int,
    val dispen: Int,
    val alfa: Int,
    val riwayat: List<RekapItem>?
)
