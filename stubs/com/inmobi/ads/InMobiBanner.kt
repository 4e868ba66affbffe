// Stand-in for the InMobi SDK's ads, which no registry here serves: only the members the adapter
// calls. Each call is logged (tag "InMobi"); callbacks are posted to the main thread. A preload
// fetches a bid above zero; its load, or a plain load, loads the ad.
package com.inmobi.ads

import android.content.Context
import android.view.View
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import sdkstubs.StubCalls
import kotlin.random.Random

private const val TAG = "InMobi"

class AdMetaInfo internal constructor(private val bid: Double) {
    fun getBid() = bid

    internal companion object {
        fun bid() = AdMetaInfo(Random.nextDouble(0.01, 5.0))
    }
}

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String?) {
    enum class StatusCode {
        NO_FILL, REPETITIVE_LOAD, REQUEST_TIMED_OUT, GDPR_COMPLIANCE_ENFORCED, EARLY_REFRESH_REQUEST, INTERNAL_ERROR
    }
}

/** The two steps of a bid: [preload] fetches it, [load] loads the ad it won. */
class PreloadManager internal constructor(private val fetch: () -> Unit, private val loadAd: () -> Unit) {
    fun preload() = fetch()

    fun load() = loadAd()
}

class InMobiBanner(context: Context, private val placementId: Long) : View(context) {
    enum class AnimationType { ANIMATION_OFF }

    private var listener: BannerAdEventListener? = null

    val preloadManager = PreloadManager({
        StubCalls.log(TAG, "InMobiBanner.preload", placementId)
        StubCalls.post { listener?.onAdFetchSuccessful(this, AdMetaInfo.bid()) }
    }, ::load)

    init {
        setOnClickListener { listener?.onAdClicked(this, HashMap()) }
    }

    fun setEnableAutoRefresh(enabled: Boolean) = StubCalls.log(TAG, "setEnableAutoRefresh", enabled)

    fun setAnimationType(type: AnimationType) = StubCalls.log(TAG, "setAnimationType", type)

    fun setListener(listener: BannerAdEventListener) {
        StubCalls.log(TAG, "InMobiBanner.setListener")
        this.listener = listener
    }

    fun setExtras(extras: Map<String, String>) = StubCalls.log(TAG, "InMobiBanner.setExtras", extras)

    /**
     * Every fetch and load here succeeds with a random bid from 0.01 to 5.0. The InMobi SDK calls
     * onAdFetchFailed or onAdLoadFailed on no fill; this stub never does, so tests call those
     * callbacks by hand.
     */
    fun load() {
        StubCalls.log(TAG, "InMobiBanner.load", placementId)
        StubCalls.post { listener?.onAdLoadSucceeded(this, AdMetaInfo.bid()) }
    }
}

/** A fullscreen ad, ready once loaded; a show without a ready ad fails. */
class InMobiInterstitial(
    context: Context,
    private val placementId: Long,
    private val listener: InterstitialAdEventListener
) {
    var isReady = false
        private set

    val preloadManager = PreloadManager({
        StubCalls.log(TAG, "InMobiInterstitial.preload", placementId)
        StubCalls.post { listener.onAdFetchSuccessful(this, AdMetaInfo.bid()) }
    }, ::load)

    fun setExtras(extras: Map<String, String>) = StubCalls.log(TAG, "InMobiInterstitial.setExtras", extras)

    fun load() {
        StubCalls.log(TAG, "InMobiInterstitial.load", placementId)
        StubCalls.post {
            isReady = true
            listener.onAdLoadSucceeded(this, AdMetaInfo.bid())
        }
    }

    fun show() {
        StubCalls.log(TAG, "InMobiInterstitial.show", placementId)
        if (!isReady) return StubCalls.post { listener.onAdDisplayFailed(this) }
        isReady = false
        StubCalls.post { listener.onAdDisplayed(this, AdMetaInfo.bid()) }
        StubCalls.post { listener.onRewardsUnlocked(this, HashMap()) }
        StubCalls.post { listener.onAdDismissed(this) }
    }
}
