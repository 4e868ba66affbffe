/*
 * Banner agents pick, from the sizes their network offers, the largest one that fits the asked
 * size. When none fits they report a failure with retry delay -1. onRefreshed hands back the
 * earned eCPM and clears it along with the cached ad.
 */
package com.cleversolutions.ads.mediation

import android.graphics.Point
import android.view.View
import com.cleversolutions.ads.AdSize

/** Base of the banner agents: the size the host asks for, and the one the network loads. */
abstract class MediationBannerAgent : MediationAgent() {
    lateinit var size: AdSize
    var loadedSize = AdSize(0, 0)
    var loadedSizeIndex = -1
        private set

    abstract fun getView(): View?

    /**
     * The index of the entry closest to the asked size among those that fit in it, kept as
     * [loadedSize] and [loadedSizeIndex], or -1 when none fits.
     */
    fun findClosestSize(points: Array<Point>): Int {
        var best = -1
        // An entry fits when both of its sides are within the asked size; among those, the one
        // with the largest width plus height wins, and the earlier one wins a tie. Asked 1024x768:
        // 320x50 (370), 728x90 (818) and 300x250 (550) all fit, so the answer is index 1.
        points.forEachIndexed { i, point ->
            if (point.x <= size.width && point.y <= size.height &&
                (best < 0 || point.x + point.y > points[best].x + points[best].y)
            ) best = i
        }
        loadedSizeIndex = best
        // When nothing fits, loadedSize keeps its earlier value.
        if (best >= 0) loadedSize = AdSize(points[best].x, points[best].y)
        return best
    }

    /** [findClosestSize] over the standard sizes: 0 banner, 1 leaderboard, 2 MREC. */
    fun validateSize(): Boolean {
        if (findClosestSize(arrayOf(Point(320, 50), Point(728, 90), Point(300, 250))) >= 0) return true
        onAdWrongSize()
        return false
    }

    /** The network has no ad of the asked size, so asking again is no use. */
    open fun onAdWrongSize() = onAdFailedToLoad("Wrong size $size", -1f)

    open fun hideAd() = report("hidden", "")

    /**
     * Called by the host when a shown banner is due for a new ad. The ad and its eCPM are
     * dropped; the answer is the eCPM the banner earned.
     */
    open fun onRefreshed(): Float {
        val earned = cpm.toFloat()
        cpm = 0.0
        cached = false
        return earned
    }
}
