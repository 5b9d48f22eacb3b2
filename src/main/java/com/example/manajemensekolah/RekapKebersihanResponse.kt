/*
 * Response holding a success flag and an optional list of KebersihanData.
 */
package com.example.manajemensekolah

data class RekapKebersihanResponse(
    val success: Boolean,
    val data: List<KebersihanData>?
)
