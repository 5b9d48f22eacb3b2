// Stand-in for MPAndroidChart (not served by Maven Central): chart parts that GuruHomeActivity configures.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    /**
     * Starts at 0 here, while MPAndroidChart's default granularity is 1.
     */
    var granularity = 0f
    var labelCount = 6
    var valueFormatter: ValueFormatter = ValueFormatter()
    var drawGridLines = true
        private set

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position = XAxisPosition.TOP
    var labelRotationAngle = 0f
}
