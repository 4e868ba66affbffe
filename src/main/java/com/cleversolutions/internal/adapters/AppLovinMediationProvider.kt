/*
 * Connects the AppLovin SDK to the mediation framework: the provider reads the SDK key, mirrors
 * privacy, sound and debug options into AppLovin, and creates one agent per ad format.
 * prepareSettings has to run before initMain. initMain stores the wrapper, applies the current
 * consent, child and do-not-sell states, builds the SDK instance and reports back through
 * onSdkInitialized. The banner, interstitial and rewarded agents are inner classes that share the
 * provider's sdk field, so initMain must set it before any requestAd. Each agent turns AppLovin
 * listener callbacks into the base agent's loaded, shown, closed, clicked and failure calls, and
 * load error codes are translated in reportFailure.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Point
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity

@Suppress("unused")
class AppLovinMediationProvider : MediationProvider, AdsSettings.OptionsListener,
    AppLovinSdk.SdkInitializationListener {

    override val isEarlyInit get() = false

    private var wrapper: MediationWrapper? = null
    private var sdk: AppLovinSdk? = null

    override val versionAndVerify get() = AppLovinSdk.VERSION

    override val requiredVersion get() = "9.14.1"

    /**
     * The app ID is filled from the SDK_KEY entry only when the wrapper has none yet, so a key
     * already set on the wrapper wins over the mediation info.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.loadingModeDefault = 3
        if (wrapper.appID.isEmpty())
            wrapper.appID = info.getString(
                "SDK_KEY",
                "TxhDiMQVbncc9h4M1QzqCMODZz7gMzTwuF8bbT6CKipTPuqQJoFV8dihbrNzpxthA0ImTOyt6mLWeAxyyBS5q9",
                ""
            )
    }

    /**
     * With no key, init fails at once. Otherwise this provider subscribes to option changes before
     * pushing the current values, so later edits to consent, sound or debug mode reach it too.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "SDK Key Not found")
            return
        }
        // The activity holder must already exist here; the !! throws if it does not.
        val context = CASWeakActivity.getInstance()!!.context
        wrapper.settings.optionChangedEvent.add(this)

        // Only states that have been set are pushed, so a null setting leaves the matching
        // AppLovin privacy flag unchanged at start.
        if (wrapper.settings.consent != null)
            onGDPRStateChanged(wrapper.settings.consent)
        if (wrapper.settings.doNotSell != null)
            onCCPAStateChanged(wrapper.settings.doNotSell)
        if (wrapper.settings.isTaggedForChildren != null)
            onTaggedForChildrenChanged(wrapper.settings.isTaggedForChildren)

        val sdkSettings = AppLovinSdkSettings()
        sdkSettings.isMuted = wrapper.settings.mutedAdSounds
        sdkSettings.setVerboseLogging(wrapper.settings.debugMode)
        // An empty test list is not copied, which leaves that SDK setting as it was.
        if (wrapper.settings.testDeviceIDs.isNotEmpty())
            sdkSettings.testDeviceAdvertisingIds = wrapper.settings.testDeviceIDs.toList()
        // sdk is assigned before initializeSdk because every agent reads it when loading and
        // showing.
        sdk = AppLovinSdk.getInstance(wrapper.appID, sdkSettings, context)
        // Init SDK
        sdk!!.initializeSdk(this)
    }

    /**
     * An empty zone ID is allowed, and the banner agent then loads by size instead of by zone.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val zoneId = info.getString("banner_zoneID", "", "")
        return AppLovinBannerAgent(zoneId)
    }

    /**
     * A non-empty zone ID makes the interstitial load by zone; an empty one falls back to the
     * INTERSTITIAL size.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val zoneId = info.getString("inter_zoneID", "ba5636f75affecbe", "")
        return AppLovinInterstitialAgent(zoneId)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zoneId = info.getString("reward_zoneID", "70a07458a36bb0a0", "")
        return AppLovinRewardedAgent(zoneId)
    }

    /**
     * Reports success whatever the config is, including null; if initMain never ran, wrapper is
     * null and nothing is reported.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        wrapper?.onInitialized(true)
    }

    /**
     * Only an explicit true grants consent; null and false both pass false to AppLovin.
     */
    override fun onGDPRStateChanged(consent: Boolean?) {
        val gdprConsent = consent == true
        val context = CASWeakActivity.getInstance()!!.context
        AppLovinPrivacySettings.setHasUserConsent(gdprConsent, context)
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        // An unknown state is treated as "do not sell"
        val state = doNotSell != false
        val context = CASWeakActivity.getInstance()!!.context
        AppLovinPrivacySettings.setDoNotSell(state, context)
    }

    /**
     * Null is treated like false, so the user is marked age restricted only on an explicit true.
     */
    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
        val ageRestricted = forChildren == true
        val context = CASWeakActivity.getInstance()!!.context
        AppLovinPrivacySettings.setIsAgeRestrictedUser(ageRestricted, context)
    }

    /**
     * The ?. calls make these option changes do nothing until initMain has created the SDK.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.isMuted = muted
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    /**
     * Loads a banner by zone or by size, and creates a single AppLovinAdView the first time an ad
     * arrives. That view is reused for later ads until disposeAd clears it.
     */
    private inner class AppLovinBannerAgent(
        private val zoneId: String
    ) : MediationBannerAgent(), AppLovinAdLoadListener, AppLovinAdClickListener {

        private var view: AppLovinAdView? = null

        override fun getVersionInfo() = AppLovinSdk.VERSION

        override fun getView(): AppLovinAdView? {
            return this.view
        }

        private fun setView(value: AppLovinAdView?) {
            view = value
        }

        override fun requestAd() {
            // The request goes ahead when the size already matched earlier, or when
            // findClosestSize returns a non-negative index. The array order matches resolveAdSize:
            // index 0 is 320x50 BANNER and index 1 is 728x90 LEADER. Otherwise nothing is loaded
            // and super.requestAd is not reached.
            val isClassicBanner = loadedSize == size && loadedSizeIndex >= 0
            if (isClassicBanner || findClosestSize(
                    arrayOf(
                        Point(320, 50),
                        Point(728, 90),
                    )
                ) >= 0
            ) {
                // A view that is already ready is reported as loaded again without a new network
                // load.
                if (isAdReady()) {
                    onAdLoaded()
                    return
                }
                if (zoneId.isEmpty()) {
                    sdk!!.adService.loadNextAd(resolveAdSize(), this)
                } else {
                    sdk!!.adService.loadNextAdForZoneId(zoneId, this)
                }
                super.requestAd()
            }
        }

        /**
         * Only loadedSizeIndex 0 or 1 maps to a size. Any other value, such as -1, throws, and
         * inside adReceived that exception is caught and reported as a load failure.
         */
        private fun resolveAdSize(): AppLovinAdSize {
            return when (loadedSizeIndex) {
                0 -> AppLovinAdSize.BANNER
                1 -> AppLovinAdSize.LEADER
                else -> throw Exception("Wrong size")
            }
        }

        /**
         * super.showAd runs first, and the view must exist by then, which holds once adReceived
         * has built it.
         */
        override fun showAd() {
            super.showAd()
            val view = this.view!!
            view.resume()
        }

        /**
         * The view is paused before super.hideAd runs; a null view is skipped.
         */
        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        /**
         * The view is handed to destroyMainThread and the field is cleared, so the next adReceived
         * builds a fresh view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            setView(null)
        }

        /**
         * Only AppLovinAdView targets are destroyed here; other targets get just the base
         * handling.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AppLovinAdView) target.destroy()
        }

        /**
         * A null ad is reported as a failure rather than rendered. Any exception while building or
         * rendering the view, such as Wrong size, becomes onAdFailedToLoad with its text.
         */
        override fun adReceived(appLovinAd: AppLovinAd?) {
            if (appLovinAd == null) {
                onAdFailedToLoad("Ad lost view")
                return
            }
            try {
                val view = this.view ?: AppLovinAdView(
                    sdk,
                    resolveAdSize(),
                    CASWeakActivity.getInstance()!!.context
                ).apply {
                    // The click listener is attached once, when the view is created, and reused
                    // views keep it.
                    setAdClickListener(this@AppLovinBannerAgent)
                    setView(this)
                }

                view.renderAd(appLovinAd)
                onAdLoaded()
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString())
            }
        }

        override fun failedToReceiveAd(errorCode: Int) {
            reportFailure(this, errorCode)
        }

        override fun adClicked(appLovinAd: AppLovinAd?) {
            onAdClicked()
        }
    }

    /**
     * Keeps the last loaded AppLovinAd and shows it through a new AppLovinInterstitialAd on each
     * show. A load failure clears the stored ad.
     */
    private inner class AppLovinInterstitialAgent(
        private val zoneId: String,
    ) : MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {
        private var ad: AppLovinAd? = null

        override fun getVersionInfo() = AppLovinSdk.VERSION

        /**
         * Both a stored ad and the base cache state are required.
         */
        override fun isAdCached(): Boolean {
            return ad != null && super.isAdCached()
        }

        override fun requestAd() {
            if (zoneId.isEmpty()) {
                sdk!!.adService
                    .loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
            } else {
                sdk!!.adService
                    .loadNextAdForZoneId(zoneId, this)
            }
        }

        /**
         * A fresh interstitial object is made per show with this agent as click and display
         * listener, so adDisplayed and adHidden drive onAdShown and onAdClosed.
         */
        override fun showAd() {
            val appLovin = AppLovinInterstitialAd.create(sdk, CASWeakActivity.getInstance()!!.context)
            appLovin.setAdClickListener(this)
            appLovin.setAdDisplayListener(this)
            appLovin.showAndRender(ad)
        }

        /**
         * Stores the ad for showAd and isAdCached before reporting the load.
         */
        override fun adReceived(appLovinAd: AppLovinAd?) {
            ad = appLovinAd
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            ad = null
            reportFailure(this, errorCode)
        }

        override fun adDisplayed(appLovinAd: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(appLovinAd: AppLovinAd?) {
            onAdClosed()
        }

        override fun adClicked(appLovinAd: AppLovinAd?) {
            onAdClicked()
        }
    }

    /**
     * Wraps one AppLovinIncentivizedInterstitial, created on the first request and reused for all
     * later preloads and shows. Its isAdReadyToDisplay feeds isAdCached.
     */
    private inner class AppLovinRewardedAgent(
        private val zoneId: String,
    ) : MediationAgent(), AppLovinAdVideoPlaybackListener, AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener {

        private var incentivizedAd: AppLovinIncentivizedInterstitial? = null

        override fun getVersionInfo() = AppLovinSdk.VERSION

        override fun isAdCached(): Boolean {
            return incentivizedAd?.isAdReadyToDisplay == true && super.isAdCached()
        }

        override fun adReceived(appLovinAd: AppLovinAd?) {
            onAdLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            reportFailure(this, errorCode)
        }

        /**
         * The local copy lets the object be created, stored in the field and preloaded without
         * repeated null checks; an empty zoneId creates it without a zone.
         */
        override fun requestAd() {
            var incentivizedAd = incentivizedAd
            if (incentivizedAd == null) {
                incentivizedAd = if (zoneId.isEmpty()) {
                    AppLovinIncentivizedInterstitial.create(sdk)
                } else {
                    AppLovinIncentivizedInterstitial.create(zoneId, sdk)
                }
                this.incentivizedAd = incentivizedAd
            }
            incentivizedAd.preload(this)
        }

        /**
         * Requires an earlier requestAd, since only that sets the field. No reward listener is
         * passed, and this agent serves as the playback, display and click listener.
         */
        override fun showAd() {
            val incentivizedAd = incentivizedAd!!
            incentivizedAd.show(
                CASWeakActivity.getInstance()!!.context,
                null,
                this,
                this,
                this
            )
        }

        override fun videoPlaybackBegan(appLovinAd: AppLovinAd?) {}

        /**
         * Completion is reported only when AppLovin says the whole video was watched.
         * percentViewed is ignored, so 99.0 with false gives no onAdCompleted.
         */
        override fun videoPlaybackEnded(appLovinAd: AppLovinAd?, percentViewed: Double, watchedFullVideo: Boolean) {
            if (watchedFullVideo) onAdCompleted()
        }

        override fun adDisplayed(appLovinAd: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(appLovinAd: AppLovinAd?) {
            onAdClosed()
        }

        override fun adClicked(appLovinAd: AppLovinAd?) {
            onAdClicked()
        }
    }

    /**
     * Maps AppLovin load error codes to messages for onAdFailedToLoad. No fill passes 60, and the
     * zone, SDK, response and URL errors pass 120, while no network, timeout and unknown codes
     * pass only the message. For example, -7 becomes Invalid Zone with 120, and 500 becomes
     * UNSPECIFIED_ERROR 500.
     */
    fun reportFailure(agent: MediationAgent, errorCode: Int) {
        when (errorCode) {
            204 -> agent.onAdFailedToLoad("No Fill", 60f)
            -7 -> agent.onAdFailedToLoad("Invalid Zone", 120f)
            -22 -> agent.onAdFailedToLoad("SDK Disabled", 120f)
            -103 -> agent.onAdFailedToLoad("No net")
            -800 -> agent.onAdFailedToLoad("Invalid response or wrong OS", 120f)
            -900 -> agent.onAdFailedToLoad("Invalid URL", 120f)
            -102 -> agent.onAdFailedToLoad("Fetch ad timeout")
            else -> agent.onAdFailedToLoad("UNSPECIFIED_ERROR $errorCode")
        }
    }
}
