// Stand-in for MPAndroidChart (not served by Maven Central): chart views that keep the data they are given
// and draw it plainly (bars scaled to the highest value, pie slices by share), without animation.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.PieData

abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }
    val description = Description()
    val legend = Legend()
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun clear() {
        data = null
    }

    /**
     * Only redraws and ignores the duration, unlike MPAndroidChart, which animates the values in
     * over that time.
     */
    fun animateY(durationMillis: Int) = invalidate()

    fun animateXY(durationMillisX: Int, durationMillisY: Int) = invalidate()
}

class BarChart(context: Context, attrs: AttributeSet? = null) : Chart<BarData>(context, attrs) {
    val xAxis = XAxis()
    val axisRight = YAxis()
    private var fitBars = false

    /**
     * Stored but never read by onDraw, unlike MPAndroidChart, where it pads the x range by half a
     * bar width.
     */
    fun setFitBars(enabled: Boolean) {
        fitBars = enabled
    }

    override fun onDraw(canvas: Canvas) {
        // Draws only the first data set, with no grid lines, legend or description, unlike
        // MPAndroidChart.
        val set = data?.dataSets?.firstOrNull() ?: return
        val max = set.entries.maxOfOrNull { it.y }?.takeIf { it > 0 } ?: return
        val slot = width.toFloat() / set.entries.size
        val barWidth = slot * (data?.barWidth ?: 1f)
        paint.textSize = set.valueTextSize * resources.displayMetrics.scaledDensity
        set.entries.forEachIndexed { i, entry ->
            val left = slot * i + (slot - barWidth) / 2
            val top = height * (1 - entry.y / max * 0.8f)
            paint.color = set.colors[i % set.colors.size]
            canvas.drawRect(left, top, left + barWidth, height.toFloat(), paint)
            paint.color = Color.BLACK
            canvas.drawText(set.valueFormatter.getFormattedValue(entry.y), left, top - 4, paint)
            canvas.drawText(xAxis.valueFormatter.getFormattedValue(entry.x), left, height - 4f, paint)
        }
    }
}

class PieChart(context: Context, attrs: AttributeSet? = null) : Chart<PieData>(context, attrs) {
    private var holeColor = Color.WHITE
    private var entryLabelColor = Color.WHITE
    private var entryLabelTextSize = 10f

    fun setHoleColor(color: Int) {
        holeColor = color
    }

    fun setEntryLabelColor(color: Int) {
        entryLabelColor = color
    }

    fun setEntryLabelTextSize(size: Float) {
        entryLabelTextSize = size
    }

    override fun onDraw(canvas: Canvas) {
        val set = data?.dataSets?.firstOrNull() ?: return
        val total = set.entries.sumOf { it.y.toDouble() }.toFloat().takeIf { it > 0 } ?: return
        val size = minOf(width, height).toFloat()
        val oval = RectF((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        var start = -90f
        set.entries.forEachIndexed { i, entry ->
            val sweep = entry.y / total * 360f
            paint.color = set.colors[i % set.colors.size]
            canvas.drawArc(oval, start, sweep, true, paint)
            start += sweep
        }
        paint.color = holeColor
        canvas.drawCircle(oval.centerX(), oval.centerY(), size / 4, paint)
    }
}
