package com.example.manajemensekolah

// Model sesuai JSON: { "sakit": 0, "izin": 0, dst }
data class KehadiranHariIni(
    val sakit: Int,
    val izin: Int,
    val dispen: Int,
    val alfa: Int
)
