/*
 * Formats chart values as whole numbers by dropping the fraction, so 3.7 shows as "3".
 */
package com.example.manajemensekolah

import com.github.mikephil.charting.formatter.ValueFormatter

class AngkaBulatFormatter internal constructor() : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.toInt().toString()
}
