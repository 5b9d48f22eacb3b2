/*
 * Announcement API reply; the activity treats a null data list as empty.
 */
package com.example.manajemensekolah

data class PengumumanResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PengumumanData>?
)
