// Stand-in for the school backend's database (the PHP scripts' MySQL tables): an in-memory store seeded from
// stubs/data/sekolah.json. Saves are kept here; every figure the server answers is computed from these rows.
package stubs.sekolah

import com.google.gson.Gson
import java.time.LocalDate

class User(
    var id_user: String = "", var username: String = "", var password: String = "", var nama: String = "",
    var level: String = "", var id_siswa: String? = null, var id_guru: String? = null, var kelas: String? = null,
    var foto: String? = null
)

class Siswa(
    var id_siswa: String = "", var nama_siswa: String = "", var nisn: String = "", var kelas: String = "",
    var tgl_lahir: String = "", var no_hp: String? = null
)

class Guru(var id_guru: String = "", var nama_guru: String = "", var nip: String = "", var tgl_lahir: String = "", var no_hp: String? = null)

class HariSekolah(
    var kegiatan: String = "Hari Efektif", var jam_masuk_batas: String? = null, var jam_masuk_tutup: String? = null,
    var jam_pulang_awal: String? = null, var jam_pulang_batas: String? = null
)

class Absen(
    var id_siswa: String = "", var tgl_absen: String = "", var jam_masuk: String = "", var status_masuk: String = "",
    var jam_pulang: String? = null, var status_pulang: String? = null, var device_id: String? = null
)

class Kehadiran(var id_siswa: String = "", var tanggal: String = "", var status_hadir: String = "", var keterangan: String = "", var id_guru: String = "")

class Poin(var id_poin: String = "", var nama_pelanggaran: String = "", var bobot: Int = 0)

class Pelanggaran(var id_siswa: String = "", var id_poin: String = "", var tanggal: String = "", var id_guru: String = "")

class Mapel(var id_mapel: String = "", var nama_mapel: String = "", var daftar_kelas: String? = null)

class Jam(var jam_ke: String = "", var mulai: String = "", var selesai: String = "")

class Jurnal(
    var kelas: String = "", var tanggal: String = "", var jam_ke: String = "", var id_mapel: String = "", var id_guru: String = "",
    var kbm: String = "", var metode_detail: String = "", var username: String = ""
)

class Piket(var id_piket: String = "", var hari: String = "", var id_guru: String = "")

class Pengumuman(var id_pengumuman: String = "", var tanggal: String = "", var isi: String = "", var petugas: String = "")

class Ruang(var id: String = "", var nama_ruang: String = "")

class Barang(var id: String = "", var nama_barang: String = "", var kategori: String? = null)

class Label(var id_label: Int = 0, var label_full: String = "", var kondisi: String = "Baik")

class Inventaris(
    var id_inventaris: Int = 0, var lokasi: String = "", var nama_barang: String = "", var tahun_perolehan: String? = null,
    var sumber_dana: String? = null, var kondisi: String = "Baik", var merk: String? = null, var bahan: String? = null,
    var satuan: String? = null, var id_guru: String? = null, var labels: MutableList<Label> = mutableListOf()
)

class Kebersihan(var id_kebersihan: Int = 0, var id_ruang: String = "", var tanggal: String = "", var nilai: List<Int> = emptyList(), var petugas: String = "")

class Penerimaan(
    var username: String = "", var tanggal: String = "", var jam: String = "", var jml_terima: Int = 0, var jml_kembali: Int = 0,
    var nama_pengirim: String = "", var foto_kedatangan: String = "", var foto_menu: String = ""
)

class Pengembalian(
    var username: String = "", var tanggal: String = "", var jam: String = "", var jml_kembali: Int = 0,
    var nama_penerima: String = "", var foto_pengambilan: String = ""
)

class Pesan(var no_hp: String = "", var isi: String = "")

class DataSekolah(
    var latitude: Double = 0.0, var longitude: Double = 0.0, var radius_meter: Double = 0.0,
    var config: Map<String, Any?> = emptyMap(),
    var no_wa_sarpras: String = "",
    var hari_sekolah: MutableMap<String, HariSekolah> = mutableMapOf(),
    var kelas: MutableList<String> = mutableListOf(),
    var users: MutableList<User> = mutableListOf(),
    var siswa: MutableList<Siswa> = mutableListOf(),
    var guru: MutableList<Guru> = mutableListOf(),
    var absen: MutableList<Absen> = mutableListOf(),
    var kehadiran: MutableList<Kehadiran> = mutableListOf(),
    var poin: MutableList<Poin> = mutableListOf(),
    var pelanggaran: MutableList<Pelanggaran> = mutableListOf(),
    var sudah_ditindaklanjuti: MutableList<String> = mutableListOf(),
    var mapel: MutableList<Mapel> = mutableListOf(),
    var jam_pelajaran: MutableList<Jam> = mutableListOf(),
    var metode: MutableMap<String, List<String>> = mutableMapOf(),
    var jurnal: MutableList<Jurnal> = mutableListOf(),
    var piket: MutableList<Piket> = mutableListOf(),
    var pengumuman: MutableList<Pengumuman> = mutableListOf(),
    var ruang: MutableList<Ruang> = mutableListOf(),
    var barang: MutableList<Barang> = mutableListOf(),
    var inventaris: MutableList<Inventaris> = mutableListOf(),
    var laporan_kerusakan: MutableList<Inventaris> = mutableListOf(),
    var kebersihan: MutableList<Kebersihan> = mutableListOf(),
    var penerimaan_mbg: MutableList<Penerimaan> = mutableListOf(),
    var pengembalian_mbg: MutableList<Pengembalian> = mutableListOf(),
    var ucapan_ultah: MutableList<String> = mutableListOf(),
    var fcm_token: MutableMap<String, String> = mutableMapOf(),
    var outbox: MutableList<Pesan> = mutableListOf()
) {
    // A student may be named by id_siswa, NISN, username or user id
    fun cariSiswa(id: String?): Siswa? {
        if (id.isNullOrEmpty()) return null
        siswa.find { it.id_siswa == id || it.nisn == id }?.let { return it }
        val user = users.find { it.username == id || it.id_user == id } ?: return null
        return siswa.find { it.id_siswa == user.id_siswa }
    }

    // A teacher may be named by id_guru, username or user id
    fun cariGuru(id: String?): Guru? {
        if (id.isNullOrEmpty()) return null
        guru.find { it.id_guru == id }?.let { return it }
        val user = users.find { it.username == id || it.id_user == id } ?: return null
        return guru.find { it.id_guru == user.id_guru }
    }

    fun hariIni(): String = LocalDate.now().toString()

    companion object {
        fun muat(): DataSekolah {
            val json = DataSekolah::class.java.getResourceAsStream("/sekolah.json")!!.reader(Charsets.UTF_8).use { it.readText() }
            return Gson().fromJson(json, DataSekolah::class.java)
        }
    }
}
