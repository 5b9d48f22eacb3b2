/*
 * Holds a journal history reply: a success flag, an optional message and a nullable JurnalData
 * list.
 */
package com.example.manajemensekolah

data class RiwayatJurnalResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<JurnalData>?
)
