/*
 * Shows a teacher's profile, first from values cached in the USER_DATA preferences and then from
 * the server, and lets the teacher change the profile photo or log out. onCreate fills the views
 * from preferences, chooses an id and calls muatProfil, which overwrites the views and writes the
 * fresh fields back to the same preferences. A picked photo flows through pickImageLauncher to
 * uploadFotoKeServer, which copies it with uriToFile, uploads it, stores the returned name and
 * calls muatProfil again. tampilkanFoto turns a stored photo name into the displayed image.
 */
package com.example.manajemensekolah

import android.app.Activity
import android.content.Context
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

class ProfileGuruActivity : AppCompatActivity() {

    private lateinit var ivProfileDetail: ImageView
    /**
     * Read from USER_ID in onCreate; it is the id sent with photo uploads and used in the upload
     * file name.
     */
    private var userId: String? = null
    /**
     * Id chosen in onCreate for profile requests, kept so the profile can be reloaded after an
     * upload.
     */
    private var idProfil: String? = null

    private lateinit var tvNama: TextView
    private lateinit var tvNip: TextView
    private lateinit var tvTglLahir: TextView
    private lateinit var tvNoHp: TextView

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * starts; only an OK result carrying a non-null image URI starts an upload.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val imageUri = result.data?.data
            if (imageUri != null) {
                uploadFotoKeServer(imageUri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_guru)

        ivProfileDetail = findViewById(R.id.ivProfileDetail)
        val btnEditFoto = findViewById<FloatingActionButton>(R.id.btnEditFoto)
        val btnNavHome = findViewById<View>(R.id.btnNavHome)
        val btnLogout = findViewById<View>(R.id.btnLogout)

        tvNama = findViewById(R.id.tvProfileNama)
        tvNip = findViewById(R.id.tvProfileNip)
        tvTglLahir = findViewById(R.id.tvProfileTglLahir)
        tvNoHp = findViewById(R.id.tvProfileNoHp)

        // muatProfil and the upload callback write to this same preferences file, so values shown
        // here are the ones they last saved.
        val sharedPref = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        userId = sharedPref.getString("USER_ID", "")
        val idGuruPref = sharedPref.getString("USER_ID_GURU", "")
        val username = sharedPref.getString("USER_USERNAME", "")
        val savedFoto = sharedPref.getString("USER_FOTO", "")
        
        // 1. Tampilkan data dasar dari SharedPreferences agar tidak kosong
        tvNama.text = sharedPref.getString("USER_NAME", "Guru")
        tvNip.text = sharedPref.getString("USER_NIP", "-")
        tvTglLahir.text = sharedPref.getString("USER_TGL_LAHIR", "-")
        tvNoHp.text = sharedPref.getString("USER_NO_HP", "-")

        // An empty stored name means no photo request is made and the layout's own image stays.
        if (!savedFoto.isNullOrEmpty()) {
            tampilkanFoto(savedFoto)
        }

        // 2. Ambil ID yang benar (Prioritas: USER_ID_GURU > USER_ID > USER_USERNAME)
        val idToFetch = when {
            !idGuruPref.isNullOrBlank() -> idGuruPref
            !userId.isNullOrBlank() -> userId
            !username.isNullOrBlank() -> username
            else -> ""
        }
        idProfil = idToFetch

        // Only the empty string from the else branch fails this check, which skips the request and
        // asks the user to log in again.
        if (!idToFetch.isNullOrEmpty()) {
            muatProfil(idToFetch)
        } else {
            Toast.makeText(this, "ID Guru tidak ditemukan, silakan login ulang", Toast.LENGTH_LONG).show()
        }

        btnEditFoto.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickImageLauncher.launch(intent)
        }

        btnNavHome.setOnClickListener {
            finish()
        }

        // Clearing the whole USER_DATA file removes all cached login data; the two flags start
        // MainActivity in a fresh task so Back cannot return here.
        btnLogout.setOnClickListener {
            sharedPref.edit().clear().apply()
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Retrofit delivers the callback on the main thread, so views are updated directly; an
     * unsuccessful response or success false leaves the screen unchanged and shows nothing.
     */
    private fun muatProfil(idGuru: String) {
        RetrofitClient.getInstance().getProfilGuru(idGuru).enqueue(object : Callback<ProfilGuruResponse> {
            override fun onResponse(call: Call<ProfilGuruResponse>, response: Response<ProfilGuruResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    if (data.success) {
                        // Gunakan nama dari API, tapi jika null gunakan data lokal
                        tvNama.text = data.nama_guru ?: tvNama.text
                        tvNip.text = data.nip ?: "-"
                        tvTglLahir.text = data.tgl_lahir ?: "-"
                        tvNoHp.text = data.no_hp ?: "-"

                        val editor = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
                        // Passing null to putString removes the key, so a missing field makes the
                        // next launch show the "-" default.
                        editor.putString("USER_NIP", data.nip)
                        editor.putString("USER_TGL_LAHIR", data.tgl_lahir)
                        editor.putString("USER_NO_HP", data.no_hp)

                        if (!data.foto.isNullOrEmpty()) {
                            tampilkanFoto(data.foto)
                            editor.putString("USER_FOTO", data.foto)
                        }
                        editor.apply()
                    }
                }
            }
            // Network errors are only logged; the cached values stay on screen.
            override fun onFailure(call: Call<ProfilGuruResponse>, t: Throwable) {
                Log.e("ProfileGuru", "Error: ${t.message}")
            }
        })
    }

    private fun tampilkanFoto(fotoName: String?) {
        val glideUrl = GlideUrl(
            "https://sekolah-server.example/manajemen/uploads/profil/$fotoName",
            LazyHeaders.Builder()
                .addHeader("User-Agent", "Mozilla/5.0")
                .build()
        )

        // Both caches are skipped so every call fetches the image from the server instead of
        // reusing an earlier copy; the placeholder shows until it loads.
        Glide.with(this)
            .load(glideUrl)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .placeholder(R.drawable.ic_person)
            .circleCrop()
            .into(ivProfileDetail)
    }

    private fun uploadFotoKeServer(uri: Uri) {
        // show() returns Unit, which lets the Toast call serve as the early return when the image
        // cannot be copied.
        val file = uriToFile(uri) ?: return Toast.makeText(this, "Gagal membaca gambar", Toast.LENGTH_SHORT).show()
        // Only a null id stops here; the empty default from preferences passes through.
        val currentUserId = userId ?: return

        // Whole seconds keep names distinct; for user "17" at 1234567 ms the name is
        // user_17_1234.jpg.
        val fileName = "user_${currentUserId}_${System.currentTimeMillis() / 1000}.jpg"

        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("foto", fileName, requestFile)
        val idUserBody = currentUserId.toRequestBody("text/plain".toMediaTypeOrNull())

        RetrofitClient.getInstance().uploadFoto(idUserBody, body)
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    // A successful response without a photo name does nothing; an unsuccessful one
                    // shows the server message or a generic one.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val newFoto = response.body()?.data?.foto
                        if (newFoto != null) {
                            getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                                .edit().putString("USER_FOTO", newFoto).apply()
                            // Reloads with the profile id if set, else the user id, so the new
                            // photo and fields come from the server.
                            muatProfil(idProfil ?: currentUserId)
                        }
                    } else {
                        Toast.makeText(this@ProfileGuruActivity, response.body()?.message ?: "Gagal mengunggah foto", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Toast.makeText(this@ProfileGuruActivity, "Gagal mengunggah foto: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Copies the picked content into one cache file, named with the MIME type's extension or jpg,
     * which each pick overwrites; any exception yields null.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "jpg"
            val tempFile = File(cacheDir, "upload_image.$extension")

            contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            tempFile
        } catch (e: Exception) { null }
    }
}
