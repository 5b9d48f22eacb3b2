/*
 * Holds a student's name, class and total points; follow-up status is optional and defaults to
 * null.
 */
package com.example.manajemensekolah

data class TopPelanggaranData(
    val nama_siswa: String,
    val kelas: String,
    val total_poin: Int,
    val status_tindak_lanjut: String? = null
)
