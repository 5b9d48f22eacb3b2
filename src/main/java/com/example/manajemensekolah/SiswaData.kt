/*
 * Holds one student's id, name and NISN, all non-null strings.
 */
package com.example.manajemensekolah

data class SiswaData(
    val id_siswa: String,
    val nama_siswa: String,
    val nisn: String
)
