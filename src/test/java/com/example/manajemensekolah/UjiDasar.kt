package com.example.manajemensekolah

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.sekolah.ServerSekolah

// Base of the tests: the stand-in school server (stubs/) with fresh seed data, and helpers that drive the app
@RunWith(RobolectricTestRunner::class)
abstract class UjiDasar {

    @Before
    fun siapkanServer() {
        // Called before every test; it starts the server only once per JVM but sets the base URL
        // property each time.
        ServerSekolah.mulai()
        // Reloads the seed rows and clears terputus, so the saves and disconnections of one test
        // never reach the next.
        ServerSekolah.reset()
    }

    /**
     * A getter, not a stored value: reset replaces ServerSekolah.data, and a copy kept here would
     * be the previous test's store.
     */
    val data get() = ServerSekolah.data

    // Lets the main looper's time pass until the condition holds (Retrofit answers arrive from OkHttp's threads)
    fun tunggu(keterangan: String = "kondisi", kondisi: () -> Boolean) {
        // Ten seconds of wall-clock time; each round lets 100 ms of looper time pass, checks, then
        // sleeps 10 ms for the network threads.
        val batas = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < batas) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (kondisi()) return
            Thread.sleep(10)
        }
        fail("Menunggu $keterangan terlalu lama")
    }

    fun tungguToast(teks: String) = tunggu("toast '$teks'") { ShadowToast.getTextOfLatestToast() == teks }

    fun tungguTeks(view: TextView, teks: String) = tunggu("teks '$teks', terakhir '${view.text}'") { view.text.toString() == teks }

    fun <T : Activity> buka(kelas: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(kelas, intent ?: Intent()).setup().get()

    // Logs in through MainActivity as a user does, from a logged-out app; answers the activity that it then starts
    fun masuk(username: String, password: String): Intent {
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).edit().clear().commit()
        val main = buka(MainActivity::class.java)
        while (shadowOf(main).nextStartedActivity != null) Unit // what an earlier screen started is not this login's
        main.findViewById<EditText>(R.id.etUsername).setText(username)
        main.findViewById<EditText>(R.id.etPassword).setText(password)
        main.findViewById<Button>(R.id.btnLogin).performClick()
        var next: Intent? = null
        // nextStartedActivity removes what it returns, so the intent is kept as it is read.
        tunggu("login $username") { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    // Logs in, then opens the home screen that the login started
    fun <T : Activity> masukKe(username: String, password: String, kelas: Class<T>): T {
        val intent = masuk(username, password)
        assertEquals(kelas.name, intent.component?.className)
        return buka(kelas, intent)
    }

    // Picks an entry of an AutoCompleteTextView's list as a tap on its drop-down does (urutan: which of equal entries)
    fun pilih(ac: AutoCompleteTextView, entri: String, urutan: Int = 0) {
        tunggu("daftar '$entri'") { ac.adapter?.let { a -> (0 until a.count).any { a.getItem(it) == entri } } == true }
        // An urutan beyond the count of equal entries throws IndexOutOfBoundsException.
        val posisi = (0 until ac.adapter.count).filter { ac.adapter.getItem(it) == entri }[urutan]
        // false keeps the text from filtering the list again.
        ac.setText(entri, false)
        // The parent ListView carries the adapter for listeners that read the item from it; the
        // item view is null.
        ac.onItemClickListener?.onItemClick(ListView(ac.context).apply { adapter = ac.adapter }, null, posisi, posisi.toLong())
    }

    fun klik(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun teks(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // Changes the profile photo with an image picked from the gallery (a content URI): the server keeps the uploaded
    // name, which the session then holds
    fun unggahFotoDariGaleri(profil: Activity, idUser: String) {
        val gambar = Uri.parse("content://galeri/foto/$idUser")
        // Non-empty bytes: the server answers "Foto kosong" to an upload of size 0.
        shadowOf(profil.contentResolver).registerInputStream(gambar, ByteArrayInputStream(ByteArray(512) { it.toByte() }))
        klik(profil, R.id.btnEditFoto)
        val pilih = shadowOf(profil).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pilih.intent.action)
        shadowOf(profil).receiveResult(pilih.intent, Activity.RESULT_OK, Intent().setData(gambar))
        val sesi = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0)
        tunggu("foto baru") { sesi.getString("USER_FOTO", null)?.startsWith("user_${idUser}_") == true }
        assertEquals(sesi.getString("USER_FOTO", null), data.users.first { it.id_user == idUser }.foto)
    }

    // Each menu, tapped, opens its screen
    fun periksaMenu(activity: Activity, menu: Map<Int, Class<out Activity>>) {
        for ((id, kelas) in menu) {
            klik(activity, id)
            assertEquals(kelas.name, dibuka(activity))
        }
    }

    fun dibuka(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className
}
