/*
 * One period: a required jam_ke label, plus start and end times that may be absent.
 */
package com.example.manajemensekolah

data class JamData(
    val jam_ke: String,
    val mulai: String? = null,
    val selesai: String? = null
)
