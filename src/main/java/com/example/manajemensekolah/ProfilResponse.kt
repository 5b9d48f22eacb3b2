/*
 * Carries a success flag plus nullable profile fields; message has no default, unlike
 * PresensiKelasResponse.
 */
package com.example.manajemensekolah

data class ProfilResponse(
    val success: Boolean,
    val message: String?,
    val id_siswa: String?,
    val nama_siswa: String?,
    val nisn: String?,
    val kelas: String?,
    val tgl_lahir: String?,
    val no_hp: String?,
    val foto: String?
)
