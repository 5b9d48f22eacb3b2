/*
 * A response wrapper with a success flag and a nullable MasterBarangData list.
 */
package com.example.manajemensekolah

data class MasterBarangResponse(
    val success: Boolean,
    val data: List<MasterBarangData>?
)
