/*
 * Schedule reply: a success flag, an optional message, the jam list and the data items.
 */
package com.example.manajemensekolah

data class JadwalPelajaranResponse(
    val success: Boolean,
    val message: String? = null,
    val jam: List<JamData>?,
    val data: List<JadwalItemData>?
)
