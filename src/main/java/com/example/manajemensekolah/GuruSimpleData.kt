package com.example.manajemensekolah

// Model Data
data class GuruSimpleData(val id_guru: String, val nama_guru: String)
