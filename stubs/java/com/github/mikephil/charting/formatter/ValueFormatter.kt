// Stand-in for MPAndroidChart (not served by Maven Central): only what GuruHomeActivity uses.
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}
