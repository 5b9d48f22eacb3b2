/*
 * One journal row: period, subject, teacher and category are required, while date and username are
 * optional.
 */
package com.example.manajemensekolah

data class JurnalData(
    val jam_ke: String,
    val nama_mapel: String,
    val nama_guru: String,
    val kategori: String,
    val tanggal: String? = null,
    val username: String? = null
)
