/*
 * Carries a success flag plus optional stats and lists; every field except success may be null, so
 * readers must check each before use.
 */
package com.example.manajemensekolah

data class GuruDashboardResponse(
    val success: Boolean,
    val message: String? = null,
    val stats: DashboardStats?,
    val top_pelanggaran: List<TopPelanggaranData>?,
    val pelanggaran_kelas: List<PelanggaranKelasData>?,
    val kehadiran_hari_ini: KehadiranHariIni?,
    val data_ultah: List<UltahData>?
)
