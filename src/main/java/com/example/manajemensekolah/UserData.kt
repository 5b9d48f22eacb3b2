/*
 * Maps a user record from snake_case JSON keys onto camelCase Kotlin properties through Gson's
 * @SerializedName.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves null without breaking Kotlin's
 * types; nama is the only key renamed beyond case style, into name.
 */
data class UserData(
    @SerializedName("id_user")
    val idUser: String?,

    @SerializedName("nama")
    val name: String?,

    @SerializedName("username")
    val username: String?,

    @SerializedName("level")
    val level: String?,

    @SerializedName("foto")
    val foto: String?,

    @SerializedName("id_siswa")
    val idSiswa: String?,

    @SerializedName("id_guru")
    val idGuru: String?,

    @SerializedName("nisn")
    val nisn: String?,

    @SerializedName("kelas")
    val kelas: String?,

    @SerializedName("tgl_lahir")
    val tglLahir: String?,

    @SerializedName("no_hp")
    val noHp: String?,

    @SerializedName("nip")
    val nip: String?
)
