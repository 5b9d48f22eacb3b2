/*
 * Room master entries, each with an id and nama_ruang, in a list with a success flag.
 */
package com.example.manajemensekolah

data class MasterRuangData(
    val id: String,
    val nama_ruang: String
)

data class MasterRuangResponse(
    val success: Boolean,
    val data: List<MasterRuangData>?
)
