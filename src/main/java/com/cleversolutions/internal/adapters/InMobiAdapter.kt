/*
 * Connects the InMobi SDK to the mediation framework so it can serve banner, interstitial and
 * rewarded ads. prepareSettings stores the account ID and sticky RTB flags. initMain applies the
 * current settings and schedules invoke, which starts InMobiSdk.init; onInitializationComplete
 * reports the result to the wrapper. The init methods then build agents that read the RTB flags to
 * pick a placement key and a load mode. Listener classes turn SDK callbacks into agent calls, and
 * handleRequestStatus maps InMobi failure codes to failure messages.
 */
package com.cleversolutions.internal.adapters

import android.widget.FrameLayout
import android.widget.LinearLayout
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

/**
 * The class implements () -> Unit so it can pass itself to CASHandler.main, and invoke then runs
 * the SDK init.
 */
internal class InMobiAdapter : MediationProvider, AdsSettings.OptionsListener, SdkInitializationListener, () -> Unit {

    /**
     * Set in initMain and read by invoke and onInitializationComplete; it is null until initMain
     * runs.
     */
    private var wrapper: MediationWrapper? = null
    override val requiredVersion: String
        get() = "9.0.9"
    override val isEarlyInit: Boolean
        get() = false
    override val versionAndVerify: String
        get() = InMobiSdk.getVersion()

    /**
     * These flags only ever go from false to true in prepareSettings, so once a settings block
     * names an RTB key, later agents of that format use RTB mode.
     */
    private var bannerRtbEnabled = false
    private var interRtbEnabled = false
    private var rewardRtbEnabled = false

    /**
     * Example: false gives {"gdpr_consent_available": false, "gdpr": "1"}, and null gives null so
     * the SDK receives no consent object.
     */
    private fun toGdprJson(gdpr: Boolean?): JSONObject? {
        if (gdpr == null) return null
        val consent = JSONObject()
        consent.put("gdpr_consent_available", gdpr)
        consent.put("gdpr", "1")
        return consent
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {}

    override fun onGDPRStateChanged(gdprConsent: Boolean?) {
        if (gdprConsent == null) {
            InMobiSdk.updateGDPRConsent(null)
        } else InMobiSdk.updateGDPRConsent(toGdprJson(gdprConsent))
    }

    override fun onMuteAdSoundsChanged(isMuted: Boolean) {
        InMobiSdk.setApplicationMuted(isMuted)
    }

    // TFC COPPA
    override fun onTaggedForChildrenChanged(isChildren: Boolean?) {
        // Only an explicit true changes the SDK; false or null leaves any age group and education
        // set earlier in place.
        if (isChildren == true) {
            InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
            InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
        }
    }

    // Debug Log Level
    override fun onDebugModeChanged(isDebug: Boolean) {
        InMobiSdk.setLogLevel(if (isDebug) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // The account ID is taken from info only if the wrapper has no app ID yet.
        if (wrapper.getAppID().isEmpty()) {
            wrapper.setAppID(info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID", ""))
        }
        // Each check adds a flag when its key is present and never clears one, so several calls to
        // prepareSettings accumulate flags.
        if (!bannerRtbEnabled && info.getSettings().contains("banner_rtb"))
            bannerRtbEnabled = true
        if (!interRtbEnabled && info.getSettings().contains("inter_rtb"))
            interRtbEnabled = true
        if (!rewardRtbEnabled && info.getSettings().contains("reward_rtb"))
            rewardRtbEnabled = true
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // With an empty ID, init fails at once, no options listener is registered and the SDK is
        // never started.
        if (wrapper.getAppID().isEmpty()) {
            wrapper.onInitialized(false, "Empty account ID")
        } else {
            // The adapter registers for later option changes, then pushes the current debug, mute
            // and child settings once so the SDK matches them before init.
            wrapper.getSettings().getOptionChangedEvent().add(this)
            onDebugModeChanged(wrapper.getSettings().getDebugMode())
            onMuteAdSoundsChanged(wrapper.getSettings().getMutedAdSounds())
            onTaggedForChildrenChanged(wrapper.getSettings().isTaggedForChildren())
            CASHandler.main(0L, this)
        }
    }

    // Initializes the SDK on the main thread
    override fun invoke() {
        // If no activity context is available, init is reported as failed and InMobiSdk.init is
        // not called.
        val context = CASWeakActivity.getInstance()?.getContext()
        if (context == null) {
            wrapper!!.onInitialized(false, "Context is null")
        } else InMobiSdk.init(context, wrapper!!.getAppID(),
                toGdprJson(wrapper?.getSettings()?.getConsent()), this)
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error means success and is reported with an empty message.
        wrapper?.onInitialized(error == null, error?.localizedMessage ?: "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // In RTB mode the ID is read under "banner_rtb", otherwise under "banner_PlacementID"; the
        // long literal is the default that getLong receives.
        return InMobiBannerAgent(info.getLong(
            if (bannerRtbEnabled) "banner_rtb" else "banner_PlacementID",
            1577468841783L, null), this, bannerRtbEnabled)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InMobiFullscreenAgent(info.getLong(
            if (interRtbEnabled) "inter_rtb" else "inter_PlacementID",
            1576410358991L, null), this, interRtbEnabled)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InMobiFullscreenAgent(info.getLong(
            if (rewardRtbEnabled) "reward_rtb" else "reward_PlacementID",
            1577998275231L, null), this, rewardRtbEnabled)
    }

    // region Banner Agent
    private class InMobiBannerAgent(
        private val placementId: Long,
        provider: InMobiAdapter,
        val rtbEnabled: Boolean
    ) : MediationBannerAgent(), () -> Unit {
        /**
         * view is a FrameLayout sized to the banner's pixel size that holds the banner; getView
         * returns null until invoke first builds it.
         */
        private var view: FrameLayout? = null
        override fun getView() = view
        private var inMobiBanner: InMobiBanner? = null
        private val listener = InMobiBannerListener(this, provider)
        // Set when a bid was fetched, so the next request loads the preloaded ad
        var fetchSucceeded = false

        override fun getVersionInfo(): String = InMobiSdk.getVersion()

        /**
         * The banner is created once and reused on later calls, and each new banner starts with
         * fetchSucceeded false so its first RTB request preloads.
         */
        override fun invoke() {
            try {
                var banner = inMobiBanner
                if (banner == null) {
                    val activity = CASWeakActivity.get()
                    // Create new Banner
                    banner = InMobiBanner(activity, placementId)
                    inMobiBanner = banner

                    // Init Default parameters
                    banner.setEnableAutoRefresh(false)
                    banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
                    banner.setListener(listener)

                    // Create Banner size
                    val params = LinearLayout.LayoutParams(
                        size.widthPixels(banner.context),
                        size.heightPixels(banner.context))
                    banner.layoutParams = params

                    // Create container
                    view = FrameLayout(activity).apply {
                        layoutParams = FrameLayout.LayoutParams(params.width, params.height)
                        addView(banner)
                    }
                    fetchSucceeded = false
                }

                // Request banner
                val tagChildren = adSettings.isTaggedForChildren()
                // The coppa extra is set only when the child setting is known: true sends "1",
                // false sends "0", and null leaves the extras untouched.
                if (tagChildren != null) {
                    val map = HashMap<String, String>()
                    map["coppa"] = if (tagChildren) "1" else "0"
                    banner.setExtras(map)
                }
                // RTB loading takes two passes: the first call runs preload to fetch a bid, and
                // after onAdFetchSuccessful sets fetchSucceeded, the next call runs load on the
                // preloaded ad.
                if (rtbEnabled) {
                    if (fetchSucceeded) banner.preloadManager.load() else banner.preloadManager.preload()
                } else banner.load()
            } catch (t: Throwable) {
                // After an exception, the banner and container are dropped so the next invoke
                // builds new ones.
                inMobiBanner = null
                view = null
                onAdFailedToLoad(t.localizedMessage)
            }
        }

        override fun requestAd() {
            // If validateSize fails, the method returns before any request is made.
            if (!validateSize()) return

            // An ad that is already ready is reported as loaded without a new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }

            CASHandler.main(0L, this)
            super.requestAd()
        }

        override fun onRefreshed(): Float {
            // Clearing the flag makes a refresh fetch a new bid instead of loading the old
            // preloaded ad.
            fetchSucceeded = false
            return super.onRefreshed()
        }

        /**
         * With these references cleared, the next invoke creates a new banner and container.
         */
        override fun disposeAd() {
            super.disposeAd()
            view = null
            inMobiBanner = null
            fetchSucceeded = false
        }
    }

    private class InMobiBannerListener(private val agent: InMobiBannerAgent, private val provider: InMobiAdapter) :
        BannerAdEventListener() {
        override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
            agent.onAdLoaded()
        }

        /**
         * The flag is cleared so the next attempt starts again with a preload.
         */
        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            agent.fetchSucceeded = false
            provider.handleRequestStatus(agent, status)
        }

        override fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any, Any>) {
            agent.onAdClicked()
        }

        /**
         * Fetch callbacks are acted on only in RTB mode; otherwise they are ignored.
         */
        override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            if (agent.rtbEnabled) {
                agent.fetchSucceeded = false
                provider.handleRequestStatus(agent, status)
            }
        }

        override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
            if (agent.rtbEnabled) {
                // Example: a bid of 1.5 sets the flag, reports eCPM 1.5 and ends this attempt with
                // onAdFailedToLoad("Wait continue", 0f), so the following request runs
                // preloadManager.load. A bid of 0 or below is reported as a failure.
                val bidCPM = info.getBid()
                if (bidCPM > 0) {
                    agent.fetchSucceeded = true
                    agent.onEcpmChanged(bidCPM)
                    agent.onAdFailedToLoad("Wait continue", 0f)
                } else agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
            }
        }
    }
    // endregion

    // region Interstitial Agent
    private class InMobiFullscreenAgent(
        private val placementId: Long,
        provider: InMobiAdapter,
        val rtbEnabled: Boolean
    ) : MediationAgent(), () -> Unit {
        /**
         * The interstitial is created in requestAd, and both invoke and showAd rely on that having
         * happened first.
         */
        private var interstitial: InMobiInterstitial? = null
        private val listener = InMobiInterstitialListener(this, provider)
        // Set when a bid was fetched, so the next request loads the preloaded ad
        var fetchSucceeded = false

        override fun getVersionInfo(): String = InMobiSdk.getVersion()

        /**
         * Any exception, including one from a missing interstitial, is reported as a load failure.
         */
        override fun invoke() {
            try {
                val interstitial = interstitial!!
                if (rtbEnabled) {
                    if (fetchSucceeded) interstitial.preloadManager.load()
                    else interstitial.preloadManager.preload()
                } else interstitial.load()
            } catch (t: Throwable) {
                onAdFailedToLoad(t.localizedMessage)
            }
        }

        /**
         * Unlike the banner agent, this method makes no ready check. It creates the SDK object
         * once, refreshes the coppa extras and always schedules invoke.
         */
        override fun requestAd() {
            if (interstitial == null) {
                interstitial = InMobiInterstitial(CASWeakActivity.get(),
                    placementId, listener)
            }
            val tagChildren = adSettings.isTaggedForChildren()
            if (tagChildren != null) {
                val map = HashMap<String, String>()
                map["coppa"] = if (tagChildren) "1" else "0"
                interstitial?.setExtras(map)
            }
            CASHandler.main(0L, this)
        }

        override fun isAdReadyMainThread(): Boolean {
            // The SDK's isReady value is read here; with no interstitial the result is false.
            return interstitial?.isReady ?: false
        }

        override fun isAdReady(): Boolean {
            // A missing interstitial counts as not ready before checkAdReadyMainThread is
            // consulted.
            return interstitial != null && checkAdReadyMainThread()
        }

        override fun isAdCached(): Boolean {
            return interstitial != null && super.isAdCached()
        }

        override fun showAd() {
            // This call needs a prior requestAd; with no interstitial the !! throws.
            interstitial!!.show()
        }
    }

    private class InMobiInterstitialListener(
        private val agent: InMobiFullscreenAgent,
        private val provider: InMobiAdapter
    ) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(interstitial: InMobiInterstitial, status: InMobiAdRequestStatus) {
            agent.fetchSucceeded = false
            provider.handleRequestStatus(agent, status)
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            agent.onAdShown()
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial) {
            // The flag is cleared after a dismissal so the next request fetches a new bid.
            agent.fetchSucceeded = false
            agent.onAdClosed()
        }

        override fun onAdDisplayFailed(interstitial: InMobiInterstitial) {
            // A display failure is reported with the reason "Internal" and code -1.
            agent.showFailed("Internal", -1L)
        }

        override fun onAdClicked(interstitial: InMobiInterstitial, params: MutableMap<Any, Any>) {
            agent.onAdClicked()
        }

        override fun onRewardsUnlocked(
            interstitial: InMobiInterstitial,
            rewardParams: MutableMap<Any, Any>
        ) {
            // This listener also serves rewarded agents, and an unlocked reward is reported as
            // completion.
            agent.onAdCompleted()
        }

        override fun onAdFetchFailed(
            interstitial: InMobiInterstitial,
            status: InMobiAdRequestStatus
        ) {
            if (agent.rtbEnabled) {
                agent.fetchSucceeded = false
                provider.handleRequestStatus(agent, status)
            }
        }

        override fun onAdFetchSuccessful(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            if (agent.rtbEnabled) {
                val bidCPM = info.getBid()
                if (bidCPM > 0) {
                    agent.fetchSucceeded = true
                    agent.onEcpmChanged(bidCPM)
                    agent.onAdFailedToLoad("Wait continue", 0f)
                } else agent.onAdFailedToLoad("Loaded but failed to Fetch CPM")
            }
        }
    }
    // endregion

    fun handleRequestStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        // A null status has no code, so it falls through to the generic failure below with a null
        // message.
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> {
                agent.onAdFailedToLoad("No Fill")
                return
            }
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> {
                // A repetitive-load status is reported as a successful load, not a failure.
                agent.onAdLoaded()
                return
            }
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> {
                // A time-out, a GDPR block and an early refresh each fail with their own message
                // and a second argument of 10 or 5, instead of the default used by the generic
                // failure below.
                agent.onAdFailedToLoad("Poor internet connection", 10f)
                return
            }
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> {
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
                return
            }
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> {
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
                return
            }
            else -> {}
        }
        // Any status not matched above fails with the SDK's own message.
        agent.onAdFailedToLoad(status?.message)
    }
}
