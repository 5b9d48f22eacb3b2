/*
 * Lets the user pick a room from a server-supplied list, score five cleanliness indicators with
 * radio groups, and submit the assessment. loadMasterRuang fills listRuang and the dropdown at
 * startup. Choosing a dropdown entry stores that room's id in selectedRuangId. simpanData checks
 * for that id and for all five scores, then sends them with the user name saved in shared
 * preferences, and closes the screen once the server reports success.
 */
package com.example.manajemensekolah

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class KebersihanInputActivity : AppCompatActivity() {

    private lateinit var autoCompleteRuang: AutoCompleteTextView
    private lateinit var rgI1: RadioGroup
    private lateinit var rgI2: RadioGroup
    private lateinit var rgI3: RadioGroup
    private lateinit var rgI4: RadioGroup
    private lateinit var rgI5: RadioGroup
    private lateinit var btnSimpan: Button
    private lateinit var btnBack: View

    /**
     * Rooms from the last successful fetch; stays empty if loading fails, leaving the dropdown
     * with no entries.
     */
    private var listRuang: List<MasterRuangData> = emptyList()
    /**
     * Set only by the dropdown item click, so typing a name without choosing an entry leaves it
     * null and blocks saving.
     */
    private var selectedRuangId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kebersihan_input)

        autoCompleteRuang = findViewById(R.id.autoCompleteRuang)
        rgI1 = findViewById(R.id.rgI1)
        rgI2 = findViewById(R.id.rgI2)
        rgI3 = findViewById(R.id.rgI3)
        rgI4 = findViewById(R.id.rgI4)
        rgI5 = findViewById(R.id.rgI5)
        btnSimpan = findViewById(R.id.btnSimpan)
        btnBack = findViewById(R.id.btnBack)

        btnBack.setOnClickListener { finish() }

        loadMasterRuang()

        // Opens the list on tap or focus so every room can be browsed without typing.
        autoCompleteRuang.setOnClickListener {
            autoCompleteRuang.showDropDown()
        }

        autoCompleteRuang.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) autoCompleteRuang.showDropDown()
        }

        // Map the chosen room name back to its id
        autoCompleteRuang.setOnItemClickListener { parent, _, position, _ ->
            val selectedName = parent.getItemAtPosition(position) as String
            // Matches by display name, so if two rooms share a name the first one in the list is
            // taken.
            val match = listRuang.find { it.nama_ruang == selectedName }
            selectedRuangId = match?.id
        }

        btnSimpan.setOnClickListener {
            simpanData()
        }
    }

    private fun loadMasterRuang() {
        RetrofitClient.getInstance().getMasterRuang().enqueue(object : Callback<MasterRuangResponse> {
            override fun onResponse(call: Call<MasterRuangResponse>, response: Response<MasterRuangResponse>) {
                // Needs both an HTTP success and the body's success flag; otherwise the list is
                // left unchanged with no message.
                if (response.isSuccessful && response.body()?.success == true) {
                    listRuang = response.body()?.data ?: emptyList()
                    val names = listRuang.map { it.nama_ruang }
                    val adapter = ArrayAdapter(
                        this@KebersihanInputActivity,
                        android.R.layout.simple_dropdown_item_1line,
                        names
                    )
                    autoCompleteRuang.setAdapter(adapter)
                    // Suggestions filter after a single typed character.
                    autoCompleteRuang.threshold = 1
                }
            }
            override fun onFailure(call: Call<MasterRuangResponse>, t: Throwable) {
                Toast.makeText(this@KebersihanInputActivity, "Gagal memuat daftar ruang: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun simpanData() {
        if (selectedRuangId == null) {
            Toast.makeText(this, "Pilih ruang/kelas terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }

        val i1 = getSelectedValue(rgI1)
        val i2 = getSelectedValue(rgI2)
        val i3 = getSelectedValue(rgI3)
        val i4 = getSelectedValue(rgI4)
        val i5 = getSelectedValue(rgI5)

        // getSelectedValue returns 0 for an unchecked group, so one unanswered indicator stops the
        // save.
        if (i1 == 0 || i2 == 0 || i3 == 0 || i4 == 0 || i5 == 0) {
            Toast.makeText(this, "Semua indikator harus diisi nilai 1-5", Toast.LENGTH_SHORT).show()
            return
        }

        val sharedPref = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        // Falls back to "Petugas" when no user name has been stored.
        val userName = sharedPref.getString("USER_NAME", "Petugas") ?: "Petugas"

        Toast.makeText(this, "Menyimpan...", Toast.LENGTH_SHORT).show()

        // The id is non-null here because of the check at the top.
        RetrofitClient.getInstance()
            .simpanKebersihan(selectedRuangId!!, i1, i2, i3, i4, i5, userName)
            .enqueue(object : Callback<AbsenResponse> {
                override fun onResponse(call: Call<AbsenResponse>, response: Response<AbsenResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        Toast.makeText(this@KebersihanInputActivity, "Berhasil simpan penilaian kebersihan", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        // Shows the server's own message when it gives one, else a generic failure
                        // text.
                        val msg = response.body()?.message ?: "Gagal simpan"
                        Toast.makeText(this@KebersihanInputActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<AbsenResponse>, t: Throwable) {
                    Toast.makeText(this@KebersihanInputActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Returns the numeric label of the checked radio button, or 0 when none is checked
    private fun getSelectedValue(rg: RadioGroup): Int {
        val id = rg.checkedRadioButtonId
        if (id == View.NO_ID) return 0
        // Each radio button's label must be a plain number, because toInt is applied to it; a
        // button labelled "4" yields 4.
        val rb = findViewById<RadioButton>(id)
        return rb.text.toString().toInt()
    }
}
