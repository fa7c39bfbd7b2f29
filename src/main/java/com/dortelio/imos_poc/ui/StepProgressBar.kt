/*
 * Draws a row of equal-width thin bars, one per step. Each call to `setProgress` rebuilds them,
 * coloring completed steps gold and the rest in the line color.
 */
package com.dortelio.imos_poc.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.dortelio.imos_poc.R

/** 스텝 인디케이터 — 단계 수만큼 가는 막대를 그리고 현재 단계까지 강조한다. */
class StepProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init { orientation = HORIZONTAL }

    fun setProgress(current: Int, total: Int) {
        // Clears the old bars so repeated calls never stack them.
        removeAllViews()
        val activeColor = ContextCompat.getColor(context, R.color.imos_gold)
        val idleColor = ContextCompat.getColor(context, R.color.imos_line)
        for (i in 0 until total) {
            val bar = View(context).apply {
                // A width of 0 with weight 1 splits the row equally. Only the gaps between bars
                // get a margin, so the outer edges stay flush.
                layoutParams = LayoutParams(0, dp(6), 1f).apply {
                    if (i < total - 1) marginEnd = dp(6)
                }
                // `current` counts filled bars; for example, `setProgress(2, 3)` colors bars 0 and
                // 1 gold and bar 2 idle.
                setBackgroundColor(if (i < current) activeColor else idleColor)
            }
            addView(bar)
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
