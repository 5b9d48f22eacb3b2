/*
 * Carries one student's identity, point total and a nullable list of PelanggaranData. Gson maps
 * each field from the JSON key named in its SerializedName. Only success and total_poin are
 * non-nullable.
 */
package com.example.manajemensekolah

import com.google.gson.annotations.SerializedName

data class PoinResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("id_siswa") val id_siswa: String?,
    @SerializedName("nama_siswa") val nama_siswa: String?,
    @SerializedName("nisn") val nisn: String?,
    @SerializedName("kelas") val kelas: String?,
    @SerializedName("total_poin") val total_poin: Int,
    @SerializedName("riwayat") val riwayat: List<PelanggaranData>?
)
