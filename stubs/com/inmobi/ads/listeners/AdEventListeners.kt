// Stand-in for the InMobi SDK's ad listeners, which no registry here serves: the callbacks the
// adapter overrides.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial

/**
 * Every callback here is abstract, so a subclass must override all of them; the InMobi SDK's
 * listeners give them empty default bodies.
 */
abstract class BannerAdEventListener {
    abstract fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo)

    abstract fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus)

    abstract fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any, Any>)

    abstract fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus)

    abstract fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo)
}

abstract class InterstitialAdEventListener {
    abstract fun onAdLoadSucceeded(interstitial: InMobiInterstitial, info: AdMetaInfo)

    abstract fun onAdLoadFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus)

    abstract fun onAdDisplayed(interstitial: InMobiInterstitial, info: AdMetaInfo)

    abstract fun onAdDismissed(interstitial: InMobiInterstitial)

    abstract fun onAdDisplayFailed(interstitial: InMobiInterstitial)

    abstract fun onAdClicked(interstitial: InMobiInterstitial, params: MutableMap<Any, Any>)

    abstract fun onRewardsUnlocked(interstitial: InMobiInterstitial, rewardParams: MutableMap<Any, Any>)

    abstract fun onAdFetchFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus)

    abstract fun onAdFetchSuccessful(interstitial: InMobiInterstitial, info: AdMetaInfo)
}
