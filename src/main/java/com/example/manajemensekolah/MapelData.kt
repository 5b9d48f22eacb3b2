/*
 * An immutable record of three strings; only daftar_kelas may be null.
 */
package com.example.manajemensekolah

data class MapelData(
    val id_mapel: String,
    val nama_mapel: String,
    val daftar_kelas: String?
)
