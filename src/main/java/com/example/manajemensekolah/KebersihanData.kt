/*
 * Holds one cleanliness assessment of a room: its ids and name, a date, five indicator scores, a
 * total and the officer.
 */
package com.example.manajemensekolah

data class KebersihanData(
    val id_kebersihan: Int,
    val id_ruang: Int,
    val nama_ruang: String,
    val tanggal: String,
    val indikator1: Int,
    val indikator2: Int,
    val indikator3: Int,
    val indikator4: Int,
    val indikator5: Int,
    val total: Int,
    val petugas: String
)
