/*
 * Point master entries (id, name, integer bobot) in a list response with a success flag.
 */
package com.example.manajemensekolah

data class MasterPoinData(
    val id_poin: String,
    val nama_pelanggaran: String,
    val bobot: Int
)

data class MasterPoinResponse(
    val success: Boolean,
    val data: List<MasterPoinData>?
)
