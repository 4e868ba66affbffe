/*
 * Converts the dp width and height to pixels by the display density, rounding to nearest (50 dp at
 * density 1.5 is 75 px), and prints as 320x50.
 */
package com.cleversolutions.ads

import android.content.Context
import kotlin.math.roundToInt

/** A banner size in density-independent pixels. */
data class AdSize(val width: Int, val height: Int) {
    fun widthPixels(context: Context) = toPixels(context, width)

    fun heightPixels(context: Context) = toPixels(context, height)

    private fun toPixels(context: Context, dp: Int) =
        (dp * context.resources.displayMetrics.density).roundToInt()

    override fun toString() = "${width}x$height"
}
