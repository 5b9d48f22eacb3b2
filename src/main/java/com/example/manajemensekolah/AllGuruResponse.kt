/*
 * Teacher list reply; data and message are nullable, so check both before use.
 */
package com.example.manajemensekolah

data class AllGuruResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<GuruSimpleData>?
)
