/*
 * Bundles the period, subject and teacher lists and the user's class, each nullable, alongside a
 * success flag and an optional message.
 */
package com.example.manajemensekolah

data class JurnalFormDataResponse(
    val success: Boolean,
    val message: String? = null,

    val jam: List<JamData>?,
    val mapel: List<MapelData>?,
    val guru: List<GuruSimpleData>?,

    val user_kelas: String?
)
