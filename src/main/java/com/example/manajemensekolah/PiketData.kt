/*
 * Holds one duty entry: a day, a teacher, and an optional phone number.
 */
package com.example.manajemensekolah

data class PiketData(
    val id_piket: String,
    val hari: String,
    val id_guru: String,
    val nama_guru: String,
    val no_hp: String?
)
