// Stand-in for MPAndroidChart (not served by Maven Central): the chart data that GuruHomeActivity builds.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

open class Entry(val x: Float, val y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

class PieEntry(value: Float, val label: String) : Entry(0f, value)

open class DataSet<T : Entry>(val entries: List<T>, val label: String) {
    /**
     * These defaults differ from MPAndroidChart's, which are a light blue color and a value text
     * size of 17.
     */
    var colors: List<Int> = listOf(Color.GRAY)
    var valueTextSize = 10f
    var valueTextColor = Color.BLACK
    var valueFormatter: ValueFormatter = ValueFormatter()
}

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)

class PieDataSet(entries: List<PieEntry>, label: String) : DataSet<PieEntry>(entries, label)

open class ChartData<T : DataSet<*>>(vararg sets: T) {
    val dataSets: List<T> = sets.toList()

    fun setValueFormatter(formatter: ValueFormatter) = dataSets.forEach { it.valueFormatter = formatter }
}

class BarData(vararg sets: BarDataSet) : ChartData<BarDataSet>(*sets) {
    var barWidth = 0.85f
}

class PieData(vararg sets: PieDataSet) : ChartData<PieDataSet>(*sets)
