/*
 * Declares the Retrofit contract for the school backend: each method maps to one server script
 * path, resolved against the Retrofit base URL, and returns an unexecuted Call that the caller
 * runs with execute or enqueue. Reads use GET with query parameters, simple writes post
 * form-encoded fields, and photo uploads post multipart bodies. Every POST except login and
 * uploadFoto shares AbsenResponse, so those writes report only a success flag and a message. The
 * interface holds no state and enforces no order between calls.
 */
package com.example.manajemensekolah

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * Form-encoded, so the credentials travel in the request body under the keys username and
     * password rather than in the URL.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun login(
        @Field("username") user: String,
        @Field("password") pass: String
    ): Call<LoginResponse>

    @GET("get_profil_siswa.php")
    fun getProfilSiswa(@Query("id_siswa") id: String): Call<ProfilResponse>

    /**
     * bulan and tahun default to null, and Retrofit drops null query values, so calling with only
     * id sends just id_siswa and leaves the period to the server.
     */
    @GET("get_rekap_kehadiran.php")
    fun getRekapKehadiran(
        @Query("id_siswa") id: String,
        @Query("bulan") bulan: Int? = null,
        @Query("tahun") tahun: Int? = null
    ): Call<RekapResponse>
    /**
     * All five fields are non-null Strings, so each one is always present in the body; an empty
     * string is still sent as a key with an empty value.
     */
    @FormUrlEncoded
    @POST("api_kirim_piket.php")
    fun kirimPiket(
        @Field("nama") nama: String,
        @Field("no_hp") noHp: String,
        @Field("hari") hari: String,
        @Field("petugas") petugas: String,
        @Field("username") username: String
    ): Call<AbsenResponse>

    @FormUrlEncoded
    @POST("api_kirim_ultah.php")
    fun kirimUltah(
        @Field("nama") nama: String,
        @Field("no_hp") noHp: String
    ): Call<AbsenResponse>

    /**
     * The seven values are all Strings, so jam_ke and id_mapel reach the server exactly as the
     * caller formatted them.
     */
    @FormUrlEncoded
    @POST("simpan_jurnal.php")
    fun simpanJurnal(
        @Field("jam_ke") jamKe: String,
        @Field("id_mapel") idMapel: String,
        @Field("id_guru") idGuru: String,
        @Field("kbm") kbm: String,
        @Field("metode_detail") metodeDetail: String,
        @Field("username") username: String,
        @Field("kelas") kelas: String
    ): Call<AbsenResponse>
    @GET("get_master_ruang.php")
    fun getMasterRuang(): Call<MasterRuangResponse>

    /**
     * The five Int scores i1 to i5 are written as decimal text, so a score of 3 goes into the body
     * as i1=3.
     */
    @FormUrlEncoded
    @POST("simpan_kebersihan.php")
    fun simpanKebersihan(
        @Field("id_ruang") idRuang: String,
        @Field("i1") i1: Int,
        @Field("i2") i2: Int,
        @Field("i3") i3: Int,
        @Field("i4") i4: Int,
        @Field("i5") i5: Int,
        @Field("petugas") petugas: String
    ): Call<AbsenResponse>

    /**
     * tanggal is passed through as given, so the date format must match what the server script
     * expects.
     */
    @GET("get_rekap_kebersihan.php")
    fun getRekapKebersihan(@Query("tanggal") tanggal: String): Call<RekapKebersihanResponse>

    // --- FITUR PRESENSI KELAS ---
    @GET("get_riwayat_admin.php")
    fun getRiwayatAdmin(
        @Query("id_guru") id: String,
        @Query("tanggal") tgl: String,
        @Query("tipe") tipe: String
    ): Call<RiwayatAdminResponse>

    // Simpan data kehadiran
    @FormUrlEncoded
    @POST("simpan_kehadiran.php")
    fun simpanKehadiran(
        @Field("id_siswa") idSiswa: String,
        @Field("status_hadir") status: String,
        @Field("keterangan") ket: String,
        @Field("tanggal") tgl: String,
        @Field("id_guru") idGuru: String,
        @Field("petugas") petugasId: String,
        @Field("id_admin") idAdmin: String
    ): Call<AbsenResponse>

    // --- FITUR ABSENSI ---
    @FormUrlEncoded
    @POST("absen_masuk.php")
    fun absenMasuk(
        @Field("id_siswa") id: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double
    ): Call<AbsenResponse>

    /**
     * Takes the same fields as absenMasuk but posts to a separate script; lat and lng Doubles are
     * written as text, so -6.2 is sent as lat=-6.2.
     */
    @FormUrlEncoded
    @POST("absen_pulang.php")
    fun absenPulang(
        @Field("id_siswa") id: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double
    ): Call<AbsenResponse>

    /**
     * id_user is a part named here, while foto carries its own part name and filename inside
     * MultipartBody.Part; the reply is parsed as LoginResponse, not AbsenResponse.
     */
    @Multipart
    @POST("upload_foto.php")
    fun uploadFoto(
        @Part("id_user") id: RequestBody,
        @Part foto: MultipartBody.Part
    ): Call<LoginResponse>

    @GET("get_all_siswa.php")
    fun getAllSiswa(): Call<AllSiswaResponse>

    /**
     * The child history is looked up by id_user, not id_siswa as the other student endpoints use.
     */
    @GET("get_riwayat_anak.php")
    fun getRiwayatAnak(
        @Query("id_user") id: String
    ): Call<RiwayatAnakResponse>
    @GET("get_pengumuman.php")
    fun getPengumuman(): Call<PengumumanResponse>
    /**
     * t takes a timestamp, and a value that changes per call makes each URL distinct, so no HTTP
     * cache keyed on the URL can answer with an earlier schedule.
     */
    @GET("get_jadwal.php")
    fun getJadwal(
        @Query("hari") hari: String,
        @Query("t") timestamp: Long
    ): Call<JadwalResponse>
    /**
     * The parameterless list and dashboard reads that follow each return their own response type.
     */
    @GET("get_all_guru.php")
    fun getAllGuru(): Call<AllGuruResponse>
    @GET("get_all_kelas.php")
    fun getAllKelas(): Call<AllKelasResponse>
    @GET("get_dashboard_stats.php")
    fun getDashboardStats(): Call<DashboardStatsResponse>
    @GET("get_poin_siswa.php")
    fun getPoinSiswa(@Query("id_siswa") id: String): Call<PoinResponse>
    @GET("get_profil_guru.php")
    fun getProfilGuru(@Query("id_guru") id: String): Call<ProfilGuruResponse>
    @GET("get_kehadiran_hari_ini.php")
    fun getKehadiranHariIni(): Call<KehadiranHariIniResponse>
    @GET("get_piket_hari_ini.php")
    fun getPiketHariIni(): Call<PiketResponse>
    /**
     * The form data is selected by the username query parameter.
     */
    @GET("get_jurnal_form_data.php")
    fun getJurnalFormData(
        @Query("username") username: String
    ): Call<JurnalFormDataResponse>
    @GET("get_guru_dashboard.php")
    fun getGuruDashboard(): Call<GuruDashboardResponse>
    @GET("get_jadwal_pelajaran.php")
    fun getJadwalPelajaran(
        @Query("kelas") kelas: String
    ): Call<JadwalPelajaranResponse>
    /**
     * Posts the device messaging token against a username and returns only a success flag and a
     * message.
     */
    @FormUrlEncoded
    @POST("update_fcm_token.php")
    fun updateFcmToken(
        @Field("username") username: String,
        @Field("token") token: String
    ): Call<AbsenResponse>
    @GET("get_rekap_mbg.php")
    fun getRekapMBG(): Call<RekapMBGResponse>
    @GET("get_riwayat_pengembalian_mbg.php")
    fun getRiwayatPengembalianMBG(
        @Query("username") username: String
    ): Call<RiwayatPengembalianMBGResponse>
    @GET("get_riwayat_penerimaan_mbg.php")
    fun getRiwayatPenerimaanMBG(
        @Query("username") username: String
    ): Call<RiwayatPenerimaanMBGResponse>
    /**
     * The photo part has no name in its annotation, so its form name comes from the
     * MultipartBody.Part; the three text parts are named here.
     */
    @Multipart
    @POST("simpan_pengembalian_mbg.php")
    fun simpanPengembalianMBG(
        @Part foto_pengambilan: MultipartBody.Part,
        @Part("jml_kembali") jmlKembali: RequestBody,
        @Part("nama_penerima") namaPenerima: RequestBody,
        @Part("username") username: RequestBody
    ): Call<AbsenResponse>
    /**
     * Both photos take their part names from their MultipartBody.Part; counts such as jml_terima
     * arrive as RequestBody, so the caller turns the numbers into text first.
     */
    @Multipart
    @POST("simpan_penerimaan_mbg.php")
    fun simpanPenerimaanMBG(
        @Part foto_kedatangan: MultipartBody.Part,
        @Part foto_menu: MultipartBody.Part,
        @Part("jml_terima") jmlTerima: RequestBody,
        @Part("jml_kembali") jmlKembali: RequestBody,
        @Part("nama_pengirim") namaPengirim: RequestBody,
        @Part("username") username: RequestBody
    ): Call<AbsenResponse>
    @GET("get_piket.php")
    fun getPiket(): Call<PiketResponse>
    // --- INVENTARIS ---

    @GET("get_inventaris.php")
    fun getInventaris(): Call<InventarisResponse>

    /**
     * Fourteen form fields; kirim_wa is the only Int and is sent as decimal text, while counts
     * such as jumlah, jml_baik and jml_rusak are Strings the server receives as the caller wrote
     * them.
     */
    @FormUrlEncoded
    @POST("simpan_inventaris.php")
    fun simpanInventarisLengkap(
        @Field("lokasi") lokasi: String,
        @Field("nama_barang") nama: String,
        @Field("tahun") tahun: String,
        @Field("sumber_dana") sumberDana: String,
        @Field("jumlah") jumlah: String,
        @Field("kondisi") kondisi: String,
        @Field("id_guru") idGuru: String,
        @Field("kirim_wa") kirimWa: Int,
        @Field("jml_baik") baik: String,
        @Field("jml_rusak") rusak: String,
        @Field("merk") merk: String,
        @Field("bahan") bahan: String,
        @Field("satuan") satuan: String,
        @Field("id_label") idLabel: String
    ): Call<AbsenResponse>

    @GET("get_master_barang.php")
    fun getMasterBarang(): Call<MasterBarangResponse>

    /**
     * Both filters are required; Retrofit URL-encodes query values, so spaces or slashes in a
     * location or item name stay inside the parameter value.
     */
    @GET("get_labels.php")
    fun getLabels(
        @Query("lokasi") lokasi: String,
        @Query("nama_barang") namaBarang: String
    ): Call<LabelsResponse>
    // --- FITUR PELANGGARAN ---
    @GET("get_pelanggaran_kelas.php")
    fun getPelanggaranKelas(): Call<PelanggaranKelasResponse>

    @GET("get_master_poin.php")
    fun getMasterPoin(): Call<MasterPoinResponse>

    /**
     * Carries the same tanggal, id_guru, petugas and id_admin set as simpanKehadiran, plus the
     * chosen id_poin.
     */
    @FormUrlEncoded
    @POST("simpan_pelanggaran.php")
    fun simpanPelanggaran(
        @Field("id_siswa") idSiswa: String,
        @Field("id_poin") idPoin: String,
        @Field("tanggal") tanggal: String,
        @Field("id_guru") idGuru: String,
        @Field("petugas") petugasId: String,
        @Field("id_admin") idAdmin: String
    ): Call<AbsenResponse>
    /**
     * filter is sent verbatim, so only the values the server script understands select anything.
     */
    @GET("get_riwayat_jurnal.php")
    fun getRiwayatJurnal(
        @Query("username") username: String,
        @Query("filter") filter: String
    ): Call<RiwayatJurnalResponse>

    @FormUrlEncoded
    @POST("simpan_log_ultah.php")
    fun simpanLogUltah(@Field("nama") nama: String, @Field("level") level: String): Call<AbsenResponse>

    /**
     * Assigns a teacher to a day; hari is sent as the caller wrote it.
     */
    @FormUrlEncoded
    @POST("simpan_piket.php")
    fun simpanPiket(
        @Field("id_guru") idGuru: String,
        @Field("hari") hari: String
    ): Call<AbsenResponse>

    @FormUrlEncoded
    @POST("simpan_pengumuman.php")
    fun simpanPengumuman(
        @Field("isi") isi: String,
        @Field("id_guru") idGuru: String,
        @Field("petugas") petugas: String,
        @Field("tanggal") tanggal: String
    ): Call<AbsenResponse>
    @GET("get_metode.php")
    fun getMetode(
        @Query("kategori") kategori: String
    ): Call<MetodeResponse>
    @GET("get_top_pelanggaran.php")
    fun getTopPelanggaran(): Call<TopPelanggaranDataResponse>
    @GET("get_config.php")
    fun getConfig(): Call<ConfigResponse>
    /**
     * Unlike absenMasuk and absenPulang, it identifies the student by nisn, picks the action with
     * tipe and also sends a device_id.
     */
    @FormUrlEncoded
    @POST("proses_absen.php")
    fun prosesAbsen(
        @Field("nisn") nisn: String,
        @Field("tipe") tipe: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double,
        @Field("device_id") deviceId: String
    ): Call<AbsenResponse>

    @GET("get_pelanggaran_status.php")
    fun getPelanggaranStatus(): Call<PelanggaranStatusResponse>

    @GET("get_presensi_kelas.php")
    fun getPresensiKelas(): Call<PresensiKelasResponse>

    /**
     * t works as in getJadwal, giving each request a unique URL.
     */
    @GET("get_pengaturan.php")
    fun getPengaturan(
        @Query("t") t: Long
    ): Call<PengaturanResponse>

    /**
     * Latitude, longitude and radius are Strings, so unlike the Double coordinates in absenMasuk
     * they are sent exactly as the caller formatted them.
     */
    @FormUrlEncoded
    @POST("simpan_pengaturan.php")
    fun simpanPengaturan(
        @Field("latitude") lat: String,
        @Field("longitude") lng: String,
        @Field("radius") radius: String
    ): Call<AbsenResponse>
}
