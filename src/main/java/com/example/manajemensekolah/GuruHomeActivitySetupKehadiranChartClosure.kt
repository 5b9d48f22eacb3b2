package com.example.manajemensekolah

import com.github.mikephil.charting.formatter.ValueFormatter

class GuruHomeActivitySetupKehadiranChartClosure internal constructor() : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.toInt().toString()
}
