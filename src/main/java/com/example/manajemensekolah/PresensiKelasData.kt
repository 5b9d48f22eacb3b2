/*
 * Pairs a class name with its absence count as an integer.
 */
package com.example.manajemensekolah

data class PresensiKelasData(
    val kelas: String,
    val jumlah_absen: Int
)
