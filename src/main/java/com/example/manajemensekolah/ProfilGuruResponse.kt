/*
 * Apart from success, every field is nullable and may be absent.
 */
package com.example.manajemensekolah

data class ProfilGuruResponse(
    val success: Boolean,
    val message: String?,
    val nama_guru: String?,
    val nip: String?,
    val tgl_lahir: String?,
    val no_hp: String?,
    val foto: String?
)
