// Stand-in for the school's PHP backend (the scripts that ApiService names), which is not here.
// An HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, JSON with Gson) answering the endpoints that
// the app calls from the store of DataSekolah. WhatsApp sends go to the store's outbox instead of being sent.
// mulai() starts it once per JVM and points RetrofitClient at it through the property manajemensekolah.baseUrl.
package stubs.sekolah

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.MultipartReader
import okio.Buffer

object ServerSekolah {
    @Volatile
    var data: DataSekolah = DataSekolah.muat()
        private set
    private var server: HttpServer? = null

    // While true the server drops every connection unanswered, as an unreachable server would
    @Volatile
    var terputus = false
    private val gson = GsonBuilder().serializeNulls().create()
    private val idLocale = Locale("id", "ID")

    @Synchronized
    fun mulai(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { exchange -> layani(exchange) }
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, "server-sekolah").apply { isDaemon = true } }
            it.start()
            server = it
        }
        val url = "http://127.0.0.1:${running.address.port}/"
        System.setProperty("manajemensekolah.baseUrl", url)
        return url
    }

    // Back to the seed data, as a fresh school day
    fun reset() {
        terputus = false
        data = DataSekolah.muat()
    }

    private class Permintaan(val endpoint: String, val params: Map<String, String>, val berkas: Map<String, Pair<String, Long>>) {
        fun teks(nama: String) = params[nama]?.trim() ?: ""
    }

    private fun layani(exchange: HttpExchange) {
        if (terputus) return exchange.close()
        val jawaban = try {
            val permintaan = baca(exchange)
            synchronized(this) { jawab(permintaan) }
        } catch (e: Exception) {
            gagal("Kesalahan server: ${e.message}")
        }
        val bytes = gson.toJson(jawaban).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (jawaban == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun baca(exchange: HttpExchange): Permintaan {
        val params = mutableMapOf<String, String>()
        val berkas = mutableMapOf<String, Pair<String, Long>>()
        exchange.requestURI.rawQuery?.let { params.putAll(form(it)) }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("multipart/form-data")) {
            MultipartReader(Buffer().write(body), type.substringAfter("boundary=")).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val nama = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    val namaBerkas = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    if (namaBerkas != null) berkas[nama] = namaBerkas to part.body.readByteString().size.toLong()
                    else params[nama] = part.body.readUtf8()
                }
            }
        } else if (body.isNotEmpty()) {
            params.putAll(form(String(body)))
        }
        return Permintaan(exchange.requestURI.path.substringAfterLast('/').removeSuffix(".php"), params, berkas)
    }

    private fun form(text: String) = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun sukses(vararg isi: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("success" to true).apply { putAll(isi) }

    private fun gagal(pesan: String): Map<String, Any?> = linkedMapOf("success" to false, "message" to pesan)

    private fun hariDari(tanggal: String) = LocalDate.parse(tanggal).dayOfWeek.getDisplayName(TextStyle.FULL, idLocale)

    private fun jamSekarang() = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))

    private fun jawab(p: Permintaan): Map<String, Any?>? {
        val d = data
        val hariIni = d.hariIni()
        return when (p.endpoint) {
            "login" -> login(p)
            "get_config" -> sukses(*d.config.toList().toTypedArray())
            "update_fcm_token" -> {
                d.fcm_token[p.teks("username")] = p.teks("token")
                sukses("message" to "Token tersimpan")
            }
            "get_profil_siswa" -> {
                val s = d.cariSiswa(p.teks("id_siswa")) ?: return gagal("Siswa tidak ditemukan")
                val foto = d.users.find { it.level == "siswa" && it.id_siswa == s.id_siswa }?.foto
                sukses("id_siswa" to s.id_siswa, "nama_siswa" to s.nama_siswa, "nisn" to s.nisn, "kelas" to s.kelas,
                    "tgl_lahir" to s.tgl_lahir, "no_hp" to s.no_hp, "foto" to foto)
            }
            "get_profil_guru" -> {
                val g = d.cariGuru(p.teks("id_guru")) ?: return gagal("Guru tidak ditemukan")
                val foto = d.users.find { it.id_guru == g.id_guru }?.foto
                sukses("nama_guru" to g.nama_guru, "nip" to g.nip, "tgl_lahir" to g.tgl_lahir, "no_hp" to g.no_hp, "foto" to foto)
            }
            "upload_foto" -> {
                val user = d.users.find { it.id_user == p.teks("id_user") } ?: return gagal("User tidak ditemukan")
                val (nama, ukuran) = p.berkas["foto"] ?: return gagal("Foto tidak terkirim")
                if (ukuran == 0L) return gagal("Foto kosong")
                user.foto = nama
                sukses("message" to "Foto berhasil diunggah", "data" to mapOf("id_user" to user.id_user, "foto" to nama))
            }
            "get_riwayat_anak" -> {
                val user = d.users.find { it.id_user == p.teks("id_user") }
                val s = d.siswa.find { it.id_siswa == user?.id_siswa } ?: d.cariSiswa(p.teks("id_user")) ?: return gagal("Data anak tidak ditemukan")
                val rows = d.absen.filter { it.id_siswa == s.id_siswa }.sortedByDescending { it.tgl_absen }
                sukses("id_siswa" to s.id_siswa, "nama_siswa" to s.nama_siswa, "data" to rows.map {
                    mapOf("tgl_absen" to it.tgl_absen, "jam_masuk" to it.jam_masuk, "jam_pulang" to (it.jam_pulang ?: "00:00:00"),
                        "status_masuk" to it.status_masuk, "status_pulang" to it.status_pulang)
                })
            }
            "proses_absen" -> prosesAbsen(p)
            "get_pengaturan" -> sukses("latitude" to d.latitude.toString(), "longitude" to d.longitude.toString(), "radius_meter" to d.radius_meter.toString())
            "get_jadwal" -> {
                val h = d.hari_sekolah[p.teks("hari")] ?: HariSekolah("Libur")
                sukses("kegiatan" to h.kegiatan, "jam_masuk_batas" to h.jam_masuk_batas, "jam_masuk_tutup" to h.jam_masuk_tutup,
                    "jam_pulang_awal" to h.jam_pulang_awal, "jam_pulang_batas" to h.jam_pulang_batas)
            }
            "get_rekap_kehadiran" -> {
                val s = d.cariSiswa(p.teks("id_siswa")) ?: return gagal("Siswa tidak ditemukan")
                val rows = d.kehadiran.filter { it.id_siswa == s.id_siswa }.sortedByDescending { it.tanggal }
                fun jumlah(status: String) = rows.count { it.status_hadir.equals(status, true) }
                sukses("sakit" to jumlah("Sakit"), "izin" to jumlah("Izin"), "dispen" to jumlah("Dispen"), "alfa" to jumlah("Alfa"),
                    "riwayat" to rows.map { mapOf("tanggal" to it.tanggal, "keterangan" to it.status_hadir) })
            }
            "get_poin_siswa" -> {
                val s = d.cariSiswa(p.teks("id_siswa")) ?: return gagal("Siswa tidak ditemukan")
                val rows = d.pelanggaran.filter { it.id_siswa == s.id_siswa }.sortedByDescending { it.tanggal }
                val riwayat = rows.map { r ->
                    val poin = d.poin.first { it.id_poin == r.id_poin }
                    mapOf("tanggal" to r.tanggal, "nama_pelanggaran" to poin.nama_pelanggaran, "bobot" to poin.bobot, "id_poin" to poin.id_poin)
                }
                sukses("id_siswa" to s.id_siswa, "nama_siswa" to s.nama_siswa, "nisn" to s.nisn, "kelas" to s.kelas,
                    "total_poin" to riwayat.sumOf { it["bobot"] as Int }, "riwayat" to riwayat)
            }
            "get_pengumuman" -> sukses("data" to d.pengumuman.sortedByDescending { it.id_pengumuman.toInt() })
            "simpan_pengumuman" -> {
                if (p.teks("isi").isEmpty()) return gagal("Isi pengumuman tidak boleh kosong")
                val id = (d.pengumuman.maxOfOrNull { it.id_pengumuman.toInt() } ?: 0) + 1
                d.pengumuman.add(Pengumuman(id.toString(), p.teks("tanggal").ifEmpty { hariIni }, p.teks("isi"), p.teks("petugas")))
                sukses("message" to "Pengumuman berhasil disimpan")
            }
            "get_jadwal_pelajaran" -> {
                val minggu = WeekFields.ISO.weekOfWeekBasedYear()
                val pekanIni = LocalDate.now().get(minggu)
                val rows = d.jurnal.filter { it.kelas == p.teks("kelas") && LocalDate.parse(it.tanggal).get(minggu) == pekanIni }
                sukses("jam" to d.jam_pelajaran, "data" to rows.map { jurnalRow(it) + ("hari" to hariDari(it.tanggal)) })
            }
            "get_jurnal_form_data" -> {
                val user = d.users.find { it.username == p.teks("username") }
                val kelas = user?.kelas ?: d.siswa.find { it.id_siswa == user?.id_siswa }?.kelas
                sukses("jam" to d.jam_pelajaran, "mapel" to d.mapel, "guru" to d.guru.map { mapOf("id_guru" to it.id_guru, "nama_guru" to it.nama_guru) },
                    "user_kelas" to kelas)
            }
            "get_metode" -> sukses("data" to (d.metode[p.teks("kategori")] ?: emptyList()))
            "simpan_jurnal" -> {
                if (d.mapel.none { it.id_mapel == p.teks("id_mapel") } || d.guru.none { it.id_guru == p.teks("id_guru") }) return gagal("Mapel atau guru tidak dikenal")
                if (d.jurnal.any { it.kelas == p.teks("kelas") && it.tanggal == hariIni && it.jam_ke == p.teks("jam_ke") }) {
                    return gagal("Jurnal jam ke-${p.teks("jam_ke")} hari ini sudah diisi")
                }
                d.jurnal.add(Jurnal(p.teks("kelas"), hariIni, p.teks("jam_ke"), p.teks("id_mapel"), p.teks("id_guru"), p.teks("kbm"), p.teks("metode_detail"), p.teks("username")))
                sukses("message" to "Jurnal berhasil disimpan")
            }
            "get_riwayat_jurnal" -> sukses("data" to d.jurnal.filter { it.username == p.teks("username") && it.tanggal == hariIni }
                .sortedBy { it.jam_ke.toIntOrNull() ?: 0 }.map { jurnalRow(it) })
            "get_piket" -> sukses("data" to d.piket.map { pk ->
                val g = d.guru.first { it.id_guru == pk.id_guru }
                mapOf("id_piket" to pk.id_piket, "hari" to pk.hari, "id_guru" to pk.id_guru, "nama_guru" to g.nama_guru, "no_hp" to g.no_hp)
            })
            "api_kirim_piket" -> {
                if (p.teks("no_hp").isEmpty()) return gagal("Nomor WhatsApp tidak tersedia")
                d.outbox.add(Pesan(p.teks("no_hp"), "Laporan piket hari ${p.teks("hari")}: Bapak/Ibu ${p.teks("nama")} bertugas hari ini. Dikirim oleh ${p.teks("petugas")}."))
                sukses("message" to "Laporan piket terkirim")
            }
            "get_guru_dashboard" -> dashboard(d, hariIni)
            "api_kirim_ultah" -> {
                if (p.teks("no_hp").isEmpty()) return gagal("Nomor HP tidak tersedia")
                d.outbox.add(Pesan(p.teks("no_hp"), "Selamat ulang tahun, ${p.teks("nama")}! Semoga sehat dan sukses selalu."))
                d.ucapan_ultah.add("$hariIni|${p.teks("nama")}")
                sukses("message" to "Ucapan terkirim")
            }
            "get_all_siswa" -> sukses("data" to d.siswa.map { mapOf("id_siswa" to it.id_siswa, "nama_siswa" to it.nama_siswa, "nisn" to it.nisn) })
            "simpan_kehadiran" -> {
                val s = d.cariSiswa(p.teks("id_siswa")) ?: return gagal("Siswa tidak ditemukan")
                val status = p.teks("status_hadir")
                if (status.lowercase() !in listOf("sakit", "izin", "dispen", "alfa")) return gagal("Status tidak dikenal")
                val tanggal = p.teks("tanggal").ifEmpty { hariIni }
                if (d.kehadiran.any { it.id_siswa == s.id_siswa && it.tanggal == tanggal && it.status_hadir.equals(status, true) }) {
                    return gagal("Status '$status' sudah dilaporkan untuk siswa ini hari ini")
                }
                d.kehadiran.add(Kehadiran(s.id_siswa, tanggal, status, p.teks("keterangan"), p.teks("id_guru")))
                sukses("message" to "Kehadiran berhasil disimpan")
            }
            "get_riwayat_admin" -> {
                val tanggal = p.teks("tanggal").ifEmpty { hariIni }
                val guru = p.teks("id_guru")
                val nama = { id: String -> d.siswa.first { it.id_siswa == id }.nama_siswa }
                val rows = if (p.teks("tipe") == "pelanggaran") {
                    d.pelanggaran.filter { it.tanggal == tanggal && (guru.isEmpty() || it.id_guru == guru) }.map { r ->
                        val poin = d.poin.first { it.id_poin == r.id_poin }
                        mapOf("id_siswa" to r.id_siswa, "nama_siswa" to nama(r.id_siswa), "nama_pelanggaran" to poin.nama_pelanggaran, "bobot" to poin.bobot.toString())
                    }
                } else {
                    d.kehadiran.filter { it.tanggal == tanggal && (guru.isEmpty() || it.id_guru == guru) }.map {
                        mapOf("id_siswa" to it.id_siswa, "nama_siswa" to nama(it.id_siswa), "status_hadir" to it.status_hadir, "keterangan" to it.keterangan)
                    }
                }
                sukses("data" to rows.reversed())
            }
            "get_master_poin" -> sukses("data" to d.poin)
            "simpan_pelanggaran" -> {
                val s = d.cariSiswa(p.teks("id_siswa")) ?: return gagal("Siswa tidak ditemukan")
                val poin = d.poin.find { it.id_poin == p.teks("id_poin") } ?: return gagal("Jenis pelanggaran tidak dikenal")
                val tanggal = p.teks("tanggal").ifEmpty { hariIni }
                if (d.pelanggaran.any { it.id_siswa == s.id_siswa && it.id_poin == poin.id_poin && it.tanggal == tanggal }) {
                    return gagal("Pelanggaran '${poin.nama_pelanggaran}' sudah dilaporkan untuk siswa ini hari ini")
                }
                d.pelanggaran.add(Pelanggaran(s.id_siswa, poin.id_poin, tanggal, p.teks("id_guru")))
                sukses("message" to "Pelanggaran berhasil disimpan")
            }
            "get_master_ruang" -> sukses("data" to d.ruang)
            "simpan_kebersihan" -> {
                val ruang = d.ruang.find { it.id == p.teks("id_ruang") } ?: return gagal("Ruang tidak ditemukan")
                val nilai = (1..5).map { p.teks("i$it").toIntOrNull() ?: 0 }
                if (nilai.any { it !in 1..5 }) return gagal("Semua indikator harus bernilai 1-5")
                d.kebersihan.removeAll { it.id_ruang == ruang.id && it.tanggal == hariIni }
                d.kebersihan.add(Kebersihan((d.kebersihan.maxOfOrNull { it.id_kebersihan } ?: 0) + 1, ruang.id, hariIni, nilai, p.teks("petugas")))
                sukses("message" to "Penilaian kebersihan tersimpan")
            }
            "get_rekap_kebersihan" -> sukses("data" to d.kebersihan.filter { it.tanggal == p.teks("tanggal") }.map { k ->
                mapOf("id_kebersihan" to k.id_kebersihan, "id_ruang" to k.id_ruang.toInt(), "nama_ruang" to d.ruang.first { it.id == k.id_ruang }.nama_ruang,
                    "tanggal" to k.tanggal, "indikator1" to k.nilai[0], "indikator2" to k.nilai[1], "indikator3" to k.nilai[2],
                    "indikator4" to k.nilai[3], "indikator5" to k.nilai[4], "total" to k.nilai.sum(), "petugas" to k.petugas)
            })
            "get_inventaris" -> sukses("data" to d.inventaris.map { i ->
                val baik = i.labels.count { it.kondisi == "Baik" }
                mapOf("id_inventaris" to i.id_inventaris, "lokasi" to i.lokasi, "nama_barang" to i.nama_barang, "tahun_perolehan" to i.tahun_perolehan,
                    "sumber_dana" to i.sumber_dana, "jumlah" to i.labels.size, "jml_baik" to baik, "jml_rusak" to i.labels.size - baik,
                    "kondisi" to i.kondisi, "kode_ruang" to d.ruang.find { it.nama_ruang == i.lokasi }?.id,
                    "kode_barang" to d.barang.find { it.nama_barang == i.nama_barang }?.id, "merk" to i.merk, "bahan" to i.bahan,
                    "satuan" to i.satuan, "id_guru" to i.id_guru)
            })
            "get_master_barang" -> sukses("data" to d.barang)
            "get_labels" -> sukses("data" to d.inventaris.filter { it.lokasi == p.teks("lokasi") && it.nama_barang == p.teks("nama_barang") }
                .flatMap { i ->
                    i.labels.map {
                        mapOf("id_label" to it.id_label, "label_full" to it.label_full, "kondisi" to it.kondisi, "tahun_perolehan" to i.tahun_perolehan,
                            "sumber_dana" to i.sumber_dana, "merk" to i.merk, "bahan" to i.bahan, "satuan" to i.satuan)
                    }
                })
            "simpan_inventaris" -> simpanInventaris(p, d)
            "get_rekap_mbg" -> sukses("data" to d.kelas.map { kelas ->
                mapOf("kelas" to kelas, "jumlah_masuk" to d.absen.count { a -> a.tgl_absen == hariIni && d.siswa.any { it.id_siswa == a.id_siswa && it.kelas == kelas } })
            })
            "simpan_penerimaan_mbg" -> {
                val terima = p.teks("jml_terima").toIntOrNull()
                val kembali = p.teks("jml_kembali").ifEmpty { "0" }.toIntOrNull()
                if (terima == null || kembali == null || p.teks("nama_pengirim").isEmpty()) return gagal("Jumlah dan nama pengirim wajib diisi")
                val kedatangan = p.berkas["foto_kedatangan"] ?: return gagal("Foto kedatangan wajib diunggah")
                val menu = p.berkas["foto_menu"] ?: return gagal("Foto menu wajib diunggah")
                d.penerimaan_mbg.add(Penerimaan(p.teks("username"), hariIni, jamSekarang(), terima, kembali, p.teks("nama_pengirim"), kedatangan.first, menu.first))
                sukses("message" to "Penerimaan MBG tersimpan")
            }
            "get_riwayat_penerimaan_mbg" -> sukses("data" to d.penerimaan_mbg.filter { it.username == p.teks("username") }.reversed())
            "simpan_pengembalian_mbg" -> {
                val kembali = p.teks("jml_kembali").toIntOrNull()
                if (kembali == null || p.teks("nama_penerima").isEmpty()) return gagal("Jumlah dan nama penerima wajib diisi")
                val foto = p.berkas["foto_pengambilan"] ?: return gagal("Foto pengambilan wajib diunggah")
                d.pengembalian_mbg.add(Pengembalian(p.teks("username"), hariIni, jamSekarang(), kembali, p.teks("nama_penerima"), foto.first))
                sukses("message" to "Pengembalian wadah tersimpan")
            }
            "get_riwayat_pengembalian_mbg" -> sukses("data" to d.pengembalian_mbg.filter { it.username == p.teks("username") }.reversed())
            else -> null
        }
    }

    private fun login(p: Permintaan): Map<String, Any?> {
        val d = data
        val user = d.users.find { it.username == p.teks("username") }
        if (user == null || user.password != p.teks("password")) return gagal("Username atau password salah")
        val s = d.siswa.find { it.id_siswa == user.id_siswa }
        val g = d.guru.find { it.id_guru == user.id_guru }
        val isi = linkedMapOf<String, Any?>("id_user" to user.id_user, "nama" to user.nama, "username" to user.username, "level" to user.level,
            "foto" to user.foto, "id_siswa" to user.id_siswa, "id_guru" to user.id_guru, "kelas" to (user.kelas ?: s?.kelas))
        if (user.level == "siswa" && s != null) isi += mapOf("nisn" to s.nisn, "tgl_lahir" to s.tgl_lahir, "no_hp" to s.no_hp)
        if (g != null) isi += mapOf("nip" to g.nip, "tgl_lahir" to g.tgl_lahir, "no_hp" to g.no_hp)
        return sukses("message" to "Login berhasil", "data" to isi)
    }

    private fun prosesAbsen(p: Permintaan): Map<String, Any?> {
        val d = data
        val s = d.cariSiswa(p.teks("nisn")) ?: return gagal("Siswa tidak ditemukan")
        val lat = p.teks("lat").toDoubleOrNull() ?: return gagal("Lokasi tidak valid")
        val lng = p.teks("lng").toDoubleOrNull() ?: return gagal("Lokasi tidak valid")
        val jarak = jarakMeter(lat, lng, d.latitude, d.longitude)
        if (jarak > d.radius_meter) return gagal("Anda di luar radius sekolah (${jarak.toInt()} m)")
        val hariIni = d.hariIni()
        val jadwal = d.hari_sekolah[hariDari(hariIni)]
        if (jadwal == null || jadwal.kegiatan.lowercase().contains("libur")) return gagal("Hari ini libur, presensi ditutup")
        val catatan = d.absen.find { it.id_siswa == s.id_siswa && it.tgl_absen == hariIni }
        val jam = jamSekarang()
        if (p.teks("tipe") == "masuk") {
            if (catatan != null) return gagal("Anda sudah absen masuk hari ini")
            val terlambat = jadwal.jam_masuk_batas != null && jam > jadwal.jam_masuk_batas!!
            val status = if (terlambat) "Masuk (Terlambat)" else "Masuk (Tepat Waktu)"
            d.absen.add(Absen(s.id_siswa, hariIni, jam, status, device_id = p.teks("device_id")))
            return sukses("message" to "Absen masuk berhasil pukul $jam ${status.removePrefix("Masuk ")}")
        }
        if (catatan == null) return gagal("Anda belum absen masuk hari ini")
        if (catatan.jam_pulang != null) return gagal("Anda sudah absen pulang hari ini")
        catatan.jam_pulang = jam
        catatan.status_pulang = "Pulang"
        return sukses("message" to "Absen pulang berhasil pukul $jam")
    }

    private fun jarakMeter(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 2 * r * Math.asin(Math.sqrt(a))
    }

    private fun jurnalRow(j: Jurnal): Map<String, Any?> {
        val d = data
        return mapOf("jam_ke" to j.jam_ke, "tanggal" to j.tanggal, "nama_mapel" to d.mapel.first { it.id_mapel == j.id_mapel }.nama_mapel,
            "nama_guru" to d.guru.first { it.id_guru == j.id_guru }.nama_guru, "kategori" to j.kbm, "username" to j.username)
    }

    private fun dashboard(d: DataSekolah, hariIni: String): Map<String, Any?> {
        val poinSiswa = d.pelanggaran.groupBy { it.id_siswa }.mapValues { (_, rows) -> rows.sumOf { r -> d.poin.first { it.id_poin == r.id_poin }.bobot } }
        val top = poinSiswa.entries.sortedByDescending { it.value }.map { (id, total) ->
            val s = d.siswa.first { it.id_siswa == id }
            mapOf("nama_siswa" to s.nama_siswa, "kelas" to s.kelas, "total_poin" to total,
                "status_tindak_lanjut" to if (id in d.sudah_ditindaklanjuti) "sudah" else "belum")
        }
        val perKelas = d.kelas.map { kelas ->
            mapOf("kelas" to kelas, "jumlah" to d.pelanggaran.count { r -> d.siswa.any { it.id_siswa == r.id_siswa && it.kelas == kelas } })
        }
        val hari = d.kehadiran.filter { it.tanggal == hariIni }
        fun jumlah(status: String) = hari.count { it.status_hadir.equals(status, true) }
        val bulanHari = hariIni.substring(5)
        val ultah = d.siswa.filter { it.tgl_lahir.endsWith(bulanHari) }.map { Triple(it.nama_siswa, "Siswa ${it.kelas}", it.no_hp) } +
            d.guru.filter { it.tgl_lahir.endsWith(bulanHari) }.map { Triple(it.nama_guru, "Guru", it.no_hp) }
        return sukses(
            "stats" to mapOf("total_siswa" to d.siswa.size, "total_guru" to d.guru.size, "total_rombel" to d.kelas.size, "total_user" to d.users.size),
            "top_pelanggaran" to top,
            "pelanggaran_kelas" to perKelas,
            "kehadiran_hari_ini" to mapOf("sakit" to jumlah("Sakit"), "izin" to jumlah("Izin"), "dispen" to jumlah("Dispen"), "alfa" to jumlah("Alfa")),
            "data_ultah" to ultah.map { (nama, level, hp) -> mapOf("nama" to nama, "level" to level, "no_hp" to hp, "sudah_dikirim" to ("$hariIni|$nama" in d.ucapan_ultah)) }
        )
    }

    private fun simpanInventaris(p: Permintaan, d: DataSekolah): Map<String, Any?> {
        val lokasi = p.teks("lokasi")
        val nama = p.teks("nama_barang")
        if (lokasi.isEmpty() || nama.isEmpty()) return gagal("Lokasi dan nama barang wajib diisi")
        if (p.teks("kirim_wa") == "1") {
            val item = d.inventaris.find { i -> i.labels.any { it.id_label.toString() == p.teks("id_label") } } ?: return gagal("Label tidak ditemukan")
            val label = item.labels.first { it.id_label.toString() == p.teks("id_label") }
            label.kondisi = "Rusak"
            d.laporan_kerusakan.add(Inventaris(item.id_inventaris, lokasi, nama, p.teks("tahun"), p.teks("sumber_dana"), p.teks("kondisi"),
                p.teks("merk"), p.teks("bahan"), p.teks("satuan"), p.teks("id_guru"), mutableListOf(label)))
            val pelapor = d.cariGuru(p.teks("id_guru"))?.nama_guru ?: p.teks("id_guru")
            d.outbox.add(Pesan(d.no_wa_sarpras, "Laporan kerusakan: ${label.label_full} ($nama, $lokasi) dilaporkan rusak oleh $pelapor."))
            return sukses("message" to "Laporan kerusakan terkirim ke Sarpras")
        }
        val baik = p.teks("jml_baik").toIntOrNull() ?: 0
        if (baik <= 0) return gagal("Jumlah barang baik harus lebih dari 0")
        val idBaru = (d.inventaris.maxOfOrNull { it.id_inventaris } ?: 0) + 1
        val labelAwal = d.inventaris.flatMap { it.labels }.maxOfOrNull { it.id_label } ?: 0
        d.inventaris.add(Inventaris(idBaru, lokasi, nama, p.teks("tahun"), p.teks("sumber_dana"), p.teks("kondisi"), p.teks("merk"),
            p.teks("bahan"), p.teks("satuan"), p.teks("id_guru"), (1..baik).map { Label(labelAwal + it, "$nama - $lokasi - ${"%02d".format(it)}") }.toMutableList()))
        return sukses("message" to "Data inventaris tersimpan")
    }
}
