package com.example.manajemensekolah

// Wrapper Response karena data dibungkus "data": {...}
data class KehadiranHariIniResponse(
    val success: Boolean,
    val message: String? = null,
    val data: KehadiranHariIni?
)
