/*
 * Maps each `ItemStatus` to a chip background drawable and a text color. `apply` then styles a
 * `TextView` as a status chip, using the status label as its text.
 */
package com.dortelio.imos_poc.ui

import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dortelio.imos_poc.R
import com.dortelio.imos_poc.model.ItemStatus

/** 상태 chip — 라벨, 배경, 글자색을 상태별로 지정한다. */
object StatusBadge {

    private fun chipBg(status: ItemStatus): Int = when (status) {
        ItemStatus.NORMAL -> R.drawable.bg_chip_green
        ItemStatus.MAINTENANCE -> R.drawable.bg_chip_amber
        ItemStatus.REPLACE -> R.drawable.bg_chip_red
        ItemStatus.UNCHECKED -> R.drawable.bg_chip_gray
    }

    /**
     * Public, so callers can reuse the status color without a chip. It returns a color resource
     * id, not a resolved color value.
     */
    fun color(status: ItemStatus): Int = when (status) {
        ItemStatus.NORMAL -> R.color.imos_green
        ItemStatus.MAINTENANCE -> R.color.imos_amber
        ItemStatus.REPLACE -> R.color.imos_red
        ItemStatus.UNCHECKED -> R.color.imos_gray
    }

    fun apply(tv: TextView, status: ItemStatus) {
        tv.text = status.label
        tv.setBackgroundResource(chipBg(status))
        // Resolves the resource id through the `TextView`'s own context so the current theme's
        // value is used.
        tv.setTextColor(ContextCompat.getColor(tv.context, color(status)))
    }
}
