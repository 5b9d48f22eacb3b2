/*
 * One recap row pairing a kelas label with an integer jumlah_masuk.
 */
package com.example.manajemensekolah

data class RekapMBGData(
    val kelas: String,
    val jumlah_masuk: Int
)
