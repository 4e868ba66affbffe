// Stand-in for the Unity Ads SDK's banners, which no registry here serves: only the members the
// adapter calls. Each call is logged (tag "UnityAds"); callbacks are posted to the main thread.
package com.unity3d.services.banners

import android.app.Activity
import android.view.View
import sdkstubs.StubCalls

private const val TAG = "UnityAds"

data class UnityBannerSize(val width: Int, val height: Int)

enum class BannerErrorCode { UNKNOWN, NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

/** A banner: a click on it goes to its listener. */
class BannerView(activity: Activity, private val placementId: String, size: UnityBannerSize) : View(activity) {
    interface IListener {
        fun onBannerLoaded(bannerAdView: BannerView?)

        fun onBannerClick(bannerAdView: BannerView?)

        fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?)

        fun onBannerLeftApplication(bannerAdView: BannerView?)
    }

    private var listener: IListener? = null

    init {
        StubCalls.log(TAG, "BannerView", placementId, size)
        setOnClickListener { listener?.onBannerClick(this) }
    }

    fun setListener(listener: IListener?) {
        this.listener = listener
    }

    /**
     * Unlike the SDK, which can report no fill through onBannerFailedToLoad, this load always
     * reports onBannerLoaded.
     */
    fun load() {
        StubCalls.log(TAG, "BannerView.load", placementId)
        StubCalls.post { listener?.onBannerLoaded(this) }
    }

    fun destroy() {
        StubCalls.log(TAG, "BannerView.destroy", placementId)
        listener = null
    }
}
