/*
 * Takes photos with the system camera app into one fixed cache file per nama and turns the kept
 * photo into a JPEG multipart part for upload. ambil launches TakePicture with a FileProvider URI
 * for that file. The result callback sets file and refreshes the preview only when the camera
 * reports success and the file holds bytes, so part returns null until then. hapus forgets the
 * photo and clears the preview. The file also holds a plain-text RequestBody helper and a builder
 * for history rows.
 */
package com.example.manajemensekolah

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Foto dari aplikasi kamera, disimpan ke berkas cache yang dibagikan lewat FileProvider (R.xml.file_paths)
class FotoKamera(private val activity: AppCompatActivity, private val nama: String, private val preview: ImageView) {

    var file: File? = null
        private set

    /**
     * Instances with the same nama share cache/mbg/<nama>.jpg, so each new shot overwrites the
     * previous one.
     */
    private val target = File(File(activity.cacheDir, "mbg").apply { mkdirs() }, "$nama.jpg")

    /**
     * AndroidX requires registration before the activity is started, so instances must be created
     * during onCreate.
     */
    private val launcher = activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { berhasil ->
        if (berhasil && target.length() > 0) {
            file = target
            // Clearing first makes ImageView reload, because the URI is the same for every shot.
            preview.setImageURI(null)
            preview.setImageURI(Uri.fromFile(target))
        }
    }

    fun ambil() {
        launcher.launch(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", target))
    }

    fun part(field: String): MultipartBody.Part? = file?.let {
        // The upload name adds epoch seconds, giving for example menu_<seconds>.jpg.
        MultipartBody.Part.createFormData(field, "${nama}_${System.currentTimeMillis() / 1000}.jpg", it.asRequestBody("image/jpeg".toMediaTypeOrNull()))
    }

    fun hapus() {
        // Only the reference is dropped; the cache file stays on disk until the next shot
        // overwrites it.
        file = null
        preview.setImageDrawable(null)
    }
}

fun String.teks(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())

// Satu baris riwayat MBG (layout item_history_input)
fun tambahBarisRiwayat(parent: LinearLayout, nama: String, sub: String, waktu: String, status: String) {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history_input, parent, false)
    view.findViewById<TextView>(R.id.tvNamaHistory).text = nama
    view.findViewById<TextView>(R.id.tvSubHistory).text = sub
    view.findViewById<TextView>(R.id.tvStatusHistory).text = status
    view.findViewById<TextView>(R.id.tvTanggalHistory).apply {
        text = waktu
        visibility = View.VISIBLE
    }
    parent.addView(view)
}
