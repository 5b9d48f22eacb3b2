/*
 * Plain record of nama, level and the sudah_dikirim flag, where only no_hp may be null.
 */
package com.example.manajemensekolah

data class UltahData(
    val nama: String,
    val level: String,
    val no_hp: String?,
    val sudah_dikirim: Boolean
)
