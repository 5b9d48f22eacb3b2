/*
 * Carries a success flag, optional message and nullable per-class absence list.
 */
package com.example.manajemensekolah

data class PresensiKelasResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PresensiKelasData>?
)
