/*
 * Turns a chart value into a label by truncating it to an index; an index outside labels, such as
 * -1 or labels.size, shows as an empty string.
 */
package com.example.manajemensekolah

import com.github.mikephil.charting.formatter.ValueFormatter

class NamaKelasFormatter internal constructor(internal val labels: ArrayList<String>) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = value.toInt()
        return if (index in labels.indices) labels[index] else ""
    }
}
