// Stand-in for the AppLovin SDK's ad views, which no registry here serves: only the members the
// adapter calls. Each call is logged (tag "AppLovin"); callbacks are posted to the main thread.
package com.applovin.adview

import android.content.Context
import android.view.View
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import sdkstubs.StubCalls

private const val TAG = "AppLovin"

/** A banner view: a click on it goes to its click listener with the rendered ad. */
class AppLovinAdView(sdk: AppLovinSdk?, size: AppLovinAdSize, context: Context) : View(context) {
    private var clickListener: AppLovinAdClickListener? = null
    private var ad: AppLovinAd? = null

    init {
        StubCalls.log(TAG, "AppLovinAdView", size)
        setOnClickListener { clickListener?.adClicked(ad) }
    }

    fun setAdClickListener(listener: AppLovinAdClickListener) {
        clickListener = listener
    }

    fun renderAd(ad: AppLovinAd) {
        StubCalls.log(TAG, "renderAd", ad)
        this.ad = ad
    }

    fun resume() = StubCalls.log(TAG, "AppLovinAdView.resume")

    fun pause() = StubCalls.log(TAG, "AppLovinAdView.pause")

    fun destroy() {
        StubCalls.log(TAG, "AppLovinAdView.destroy")
        clickListener = null
    }
}

object AppLovinInterstitialAd {
    fun create(sdk: AppLovinSdk?, context: Context) =
        AppLovinInterstitialAdDialog().also { StubCalls.log(TAG, "AppLovinInterstitialAd.create") }
}

/** Shows an ad: it is displayed, then hidden. */
class AppLovinInterstitialAdDialog internal constructor() {
    private var displayListener: AppLovinAdDisplayListener? = null

    /**
     * This stub only logs and drops the listener, so interstitial clicks never reach the adapter;
     * the AppLovin SDK calls the click listener when the ad is clicked.
     */
    fun setAdClickListener(listener: AppLovinAdClickListener) = StubCalls.log(TAG, "setAdClickListener")

    fun setAdDisplayListener(listener: AppLovinAdDisplayListener) {
        displayListener = listener
    }

    fun showAndRender(ad: AppLovinAd?) {
        StubCalls.log(TAG, "showAndRender", ad)
        StubCalls.post { displayListener?.adDisplayed(ad) }
        StubCalls.post { displayListener?.adHidden(ad) }
    }
}

/** A rewarded ad: preloaded, then shown once and watched to its end. */
class AppLovinIncentivizedInterstitial private constructor(private val zoneId: String?) {
    private var ad: AppLovinAd? = null
    val isAdReadyToDisplay get() = ad != null

    fun preload(listener: AppLovinAdLoadListener) {
        StubCalls.log(TAG, "preload", zoneId)
        StubCalls.post {
            val ad = AppLovinAd(AppLovinAdSize.INTERSTITIAL, zoneId)
            this.ad = ad
            listener.adReceived(ad)
        }
    }

    fun show(
        context: Context,
        rewardListener: Any?,
        videoListener: AppLovinAdVideoPlaybackListener,
        displayListener: AppLovinAdDisplayListener,
        clickListener: AppLovinAdClickListener
    ) {
        val ad = ad ?: return StubCalls.log(TAG, "show: no ad is ready", zoneId)
        StubCalls.log(TAG, "show", ad)
        this.ad = null
        StubCalls.post { displayListener.adDisplayed(ad) }
        StubCalls.post { videoListener.videoPlaybackBegan(ad) }
        StubCalls.post { videoListener.videoPlaybackEnded(ad, 100.0, true) }
        StubCalls.post { displayListener.adHidden(ad) }
    }

    companion object {
        fun create(sdk: AppLovinSdk?) = AppLovinIncentivizedInterstitial(null)

        fun create(zoneId: String, sdk: AppLovinSdk?) = AppLovinIncentivizedInterstitial(zoneId)
    }
}
