/*
 * Shows the logged-in student's profile and lets them replace the profile photo. On start it fills
 * the name and cached photo from the "USER_DATA" preferences, then fetches fresh details and
 * overwrites the text views and the stored photo name. A picked image goes through
 * pickImageLauncher to uploadFotoKeServer, which copies it to a cache file, sends it as multipart,
 * saves the returned photo name and calls muatProfil again to redraw. Logout clears the
 * preferences and restarts MainActivity in a new task.
 */
package com.example.manajemensekolah

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    private lateinit var ivProfileDetail: ImageView
    private lateinit var tvKelas: TextView
    private lateinit var tvNama: TextView
    private lateinit var tvNisn: TextView
    private lateinit var tvTglLahir: TextView
    private lateinit var tvNoHp: TextView
    /**
     * Read once in onCreate; the upload uses it in the file name, the form field and the reload
     * that follows.
     */
    private var userId: String? = null

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val pickImageLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result that carries a Uri starts an upload; a cancelled pick does
            // nothing.
            result.data?.data?.let { uri -> uploadFotoKeServer(uri) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // --- Pencarian ID view ---
        ivProfileDetail = findViewById(R.id.ivProfileDetail)

        val btnEditFoto = findViewById<FloatingActionButton>(R.id.btnEditFoto)

        val btnNavHome = findViewById<View>(R.id.btnNavHome)
        val btnLogout = findViewById<View>(R.id.btnLogout)

        tvNama = findViewById(R.id.tvProfileNama)
        tvNisn = findViewById(R.id.tvProfileNisn)
        tvKelas = findViewById(R.id.tvProfileKelas)
        tvTglLahir = findViewById(R.id.tvProfileTglLahir)
        tvNoHp = findViewById(R.id.tvProfileNoHp)

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        // A missing id becomes an empty string, which the check below treats as nothing to fetch.
        userId = sharedPref.getString("USER_ID", "")
        val savedUsername = sharedPref.getString("USER_USERNAME", "") ?: ""
        val savedFoto = sharedPref.getString("USER_FOTO", "") ?: ""

        // The cached name shows at once, defaulting to "Siswa", until the network reply replaces
        // it.
        tvNama.text = sharedPref.getString("USER_NAME", "Siswa")

        // Tampilkan foto yang tersimpan
        if (savedFoto.isNotEmpty()) {
            tampilkanFoto(savedFoto)
        }

        // Ambil data terbaru (pakai username bila ada, selain itu user id)
        val idToFetch = if (savedUsername.isNotEmpty()) savedUsername else userId
        if (!idToFetch.isNullOrEmpty()) {
            muatProfil(idToFetch)
        }

        // Klik Edit Foto
        btnEditFoto.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickImageLauncher.launch(intent)
        }

        // Klik Home (Kembali)
        btnNavHome.setOnClickListener {
            finish()
        }

        // Klik Logout
        btnLogout.setOnClickListener {
            // Clears every key in USER_DATA, including the id and the photo name.
            sharedPref.edit().clear().apply()
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops the back stack, so Back cannot return to
            // this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }

    private fun muatProfil(idSiswa: String) {
        // Retrofit on Android runs these callbacks on the main thread, so the views can be updated
        // directly.
        RetrofitClient.getInstance().getProfilSiswa(idSiswa).enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(call: Call<ProfilResponse>, response: Response<ProfilResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    if (data.success) {
                        // A null name keeps the current text; the other fields fall back to "-".
                        tvNama.text = data.nama_siswa ?: tvNama.text
                        tvNisn.text = data.nisn ?: "-"
                        tvKelas.text = data.kelas ?: "-"
                        tvTglLahir.text = data.tgl_lahir ?: "-"
                        tvNoHp.text = data.no_hp ?: "-"

                        // A null or empty photo name leaves both the shown image and the stored
                        // name unchanged.
                        data.foto?.let { fileName ->
                            if (fileName.isNotEmpty()) {
                                tampilkanFoto(fileName)
                                // Simpan nama foto yang fresh agar saat keluar-masuk aplikasi tetap pakai foto baru
                                getSharedPreferences("USER_DATA", MODE_PRIVATE).edit()
                                    .putString("USER_FOTO", data.foto).apply()
                            }
                        }
                    } else {
                        // Server-side and HTTP failures are only logged; the fields keep whatever
                        // they showed before.
                        Log.e("Profile", "Gagal: ${data.message}")
                    }
                } else {
                    Log.e("Profile", "Error Code: ${response.code()}")
                }
            }
            override fun onFailure(call: Call<ProfilResponse>, t: Throwable) {
                Log.e("Profile", "Failure: ${t.message}")
            }
        })
    }

    /**
     * Appends the file name to the uploads folder URL and loads it with both caches disabled, so
     * every call downloads the image again; the placeholder shows until it arrives.
     */
    private fun tampilkanFoto(fotoName: String) {
        // Menambahkan header User-Agent Mozilla
        val glideHeaders = LazyHeaders.Builder()
            .addHeader("User-Agent", "Mozilla/5.0")
            .build()

        // URL ini menunjuk ke uploads/profil
        val fotoUrl = "https://sekolah-server.example/manajemen/uploads/profil/$fotoName"

        Glide.with(this)
            .load(GlideUrl(fotoUrl, glideHeaders))
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .placeholder(R.drawable.ic_person)
            .circleCrop()
            .into(ivProfileDetail)
    }

    private fun uploadFotoKeServer(uri: Uri) {
        // A null from uriToFile shows a toast and returns without sending anything.
        val file = uriToFile(uri) ?: return Toast.makeText(this, "Gagal membaca gambar", Toast.LENGTH_SHORT).show()
        val unixTime = System.currentTimeMillis() / 1000
        // With userId "7" and unixTime 1000 this gives "user_7_1000.jpg", sent as part "foto".
        val fileName = "user_${userId}_$unixTime.jpg"

        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("foto", fileName, requestFile)
        val idUserBody = userId!!.toRequestBody("text/plain".toMediaTypeOrNull())

        RetrofitClient.getInstance().uploadFoto(idUserBody, body).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // Needs both an HTTP success and success == true in the body; otherwise the toast
                // shows the server message or a default text.
                if (response.isSuccessful && response.body()?.success == true) {
                    // Without a photo name in the reply, nothing is saved and the profile is not
                    // reloaded.
                    response.body()?.data?.foto?.let { namaFotoBaru ->
                        getSharedPreferences("USER_DATA", MODE_PRIVATE).edit()
                            .putString("USER_FOTO", namaFotoBaru).apply()
                        // Reloads by userId, not by the username that onCreate prefers.
                        muatProfil(userId!!)
                    }
                } else {
                    Toast.makeText(this@ProfileActivity, response.body()?.message ?: "Gagal mengunggah foto", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Toast.makeText(this@ProfileActivity, "Gagal mengunggah foto: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Copies the picked content into one cache file named after the MIME type's extension, or
     * "jpg" when that is unknown, so each upload overwrites the previous copy; any exception
     * yields null.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val mimeType = contentResolver.getType(uri)
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
            val tempFile = File(cacheDir, "upload_image.$extension")
            contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            tempFile
        } catch (e: Exception) { null }
    }
}
