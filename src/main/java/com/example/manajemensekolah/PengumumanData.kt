/*
 * One announcement; every field, the id included, is declared as a String.
 */
package com.example.manajemensekolah

data class PengumumanData(
    val id_pengumuman: String,
    val tanggal: String,
    val isi: String,
    val petugas: String
)
