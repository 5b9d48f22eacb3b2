/*
 * One entry of JadwalPelajaranResponse.data, placed into timetable cells by jam_ke and hari.
 */
package com.example.manajemensekolah

data class JadwalItemData(
    val jam_ke: String,
    val tanggal: String,
    val hari: String,
    val nama_mapel: String?,
    val nama_guru: String?,
    val kategori: String?,
    val username: String?
)
