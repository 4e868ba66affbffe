/*
 * Connects the Unity Ads SDK to the mediation framework. initMain writes consent metadata and
 * registers the provider as the SDK listener. The SDK itself is initialized later, on the main
 * thread through call(), when the first load needs it. Fullscreen agents are stored in
 * loadingAgents by placement ID before UnityAds.load runs, and the ready, placement-state and
 * error callbacks find the pending agent by that key inside CASHandler.post. The showing agent is
 * kept in currentAgent so that start, click, finish and show errors reach it. Banner agents use
 * their own BannerView listener and share only the initialization check.
 */
package com.cleversolutions.internal.adapters

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import com.unity3d.ads.UnityAds
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.SdkProperties
import java.util.concurrent.Callable

/**
 * The Callable<Unit> side is call(), which checkReadyToLoad hands to CASHandler.awaitMain to start
 * the SDK.
 */
class UnityAdsProvider : MediationProvider, IUnityAdsExtendedListener,
    AdsSettings.OptionsListener, Callable<Unit> {

    private var wrapper: MediationWrapper? = null

    /**
     * Holds at most one pending agent per placement ID. An entry is removed on finish, no fill, a
     * disabled placement or an initialization-class error, but not on ready.
     */
    private val loadingAgents = HashMap<String, MediationAgent>()
    /**
     * Set by showAd just before UnityAds.show and cleared at finish, so only one fullscreen ad is
     * tracked at a time.
     */
    private var currentAgent: UnityFullscreenAgent? = null

    override val requiredVersion: String
        get() = "3.4.8"

    override val isEarlyInit: Boolean
        get() = false

    override val versionAndVerify: String
        get() = SdkProperties.getVersionName()

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // A game ID that is already set wins. Otherwise the "GameID" value from the mediation info
        // is used.
        if (wrapper.appID.isEmpty()) {
            wrapper.appID = info.getString("GameID", "1384702", "")
        }
    }

    /**
     * Reports success without initializing the SDK; the actual UnityAds.initialize happens in
     * call(). An empty game ID or an unsupported device stops here before any listener is added.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (wrapper.appID.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
            return
        }
        if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
            return
        }
        // Set default GDPR and May Data Selling
        val consent = wrapper.settings.consent
        val doNotSell = wrapper.settings.doNotSell
        // Needs CASWeakActivity.getInstance() to be non-null; a null here throws.
        val metaData = MetaData(CASWeakActivity.getInstance()!!.context)
        if (consent != null) {
            metaData["gdpr.consent"] = consent
        }
        if (doNotSell != null) {
            // The flag is inverted: doNotSell = true writes privacy.consent = false. A null
            // setting writes nothing.
            metaData["privacy.consent"] = !doNotSell
        }
        metaData.commit()
        // Registering here lets later consent, CCPA and debug changes commit fresh metadata
        // through the callbacks below.
        wrapper.settings.optionChangedEvent.add(this)
        onDebugModeChanged(wrapper.settings.debugMode)

        UnityAds.addListener(this)
        wrapper.onInitialized(true)
    }

    override fun onGDPRStateChanged(consent: Boolean?) {
        if (consent != null) {
            val metaData = MetaData(CASWeakActivity.getInstance()!!.context)
            metaData["gdpr.consent"] = consent
            metaData.commit()
        }
    }

    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        if (doNotSell != null) {
            val metaData = MetaData(CASWeakActivity.getInstance()!!.context)
            metaData["privacy.consent"] = !doNotSell
            metaData.commit()
        }
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
    }

    override fun onDebugModeChanged(debug: Boolean) {
        UnityAds.setDebugMode(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    @MainThread
    override fun call() {
        // Returns at once when the SDK is already initialized, so repeated load requests are
        // cheap. It also does nothing when initMain has not stored a wrapper.
        if (UnityAds.isInitialized()) return
        val activity = CASWeakActivity.get()
        wrapper?.let { wrapper ->
            wrapper.log("Initialize Unity Ads")
            UnityAds.initialize(activity, wrapper.appID, wrapper.isDemoAdMode, true)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null), this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video", null), this)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo", null), this)
    }

    @WorkerThread
    private fun registerAndLoad(agent: UnityFullscreenAgent) {
        val placementId = agent.placementId
        // A second request for a placement that is already pending fails at once. The pending
        // entry stays, so the earlier agent still gets its ready or no-fill callback.
        if (loadingAgents.containsKey(placementId)) {
            agent.onAdFailedToLoad("An ad is already loading")
        } else if (checkReadyToLoad(agent)) {
            loadingAgents[placementId] = agent
            CASHandler.main(0, agent)
        }
    }

    @WorkerThread
    private fun checkReadyToLoad(agent: MediationAgent): Boolean {
        if (UnityAds.isInitialized()) return true
        if (wrapper == null) {
            agent.onAdFailedToLoad("CAS wrapper not found")
            return false
        }
        CASHandler.awaitMain(30, this)
        return true
    }

    override fun onUnityAdsReady(placementId: String?) {
        // Keeps the pending entry, so a later ready for the same placement reports loaded again.
        CASHandler.post {
            val agent = loadingAgents[placementId]
            if (agent is UnityFullscreenAgent) {
                agent.onAdLoaded()
            }
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        // Start and click are forwarded only when the placement matches the showing agent. They
        // run directly and are not posted.
        if (currentAgent?.placementId == placementId)
            currentAgent?.onAdShown()
    }

    override fun onUnityAdsClick(placementId: String?) {
        if (currentAgent?.placementId == placementId)
            currentAgent?.onAdClicked()
    }

    override fun onUnityAdsFinish(placementId: String?, state: UnityAds.FinishState?) {
        // Uses the stored agent's placement, not the callback's. currentAgent is cleared at once,
        // so later callbacks for this ad are ignored. COMPLETED gives onAdCompleted and then
        // onAdClosed, SKIPPED gives only onAdClosed, and ERROR gives neither.
        val current = currentAgent ?: return
        currentAgent = null
        CASHandler.post {
            loadingAgents.remove(current.placementId)
            if (state != UnityAds.FinishState.ERROR) {
                if (state == UnityAds.FinishState.COMPLETED) {
                    current.onAdCompleted()
                }
                current.onAdClosed()
            }
        }
    }

    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {
        // Initialization errors fail every pending agent with retry delay -1. INVALID_ARGUMENT and
        // AD_BLOCKER_DETECTED use a delay of 300. Any other error, including null, becomes a show
        // failure with code 0 for the showing agent and is dropped when nothing is showing.
        when (error) {
            UnityAds.UnityAdsError.NOT_INITIALIZED,
            UnityAds.UnityAdsError.INITIALIZE_FAILED,
            UnityAds.UnityAdsError.INIT_SANITY_CHECK_FAIL ->
                failAllAgents("${error.name} $message", -1f)

            UnityAds.UnityAdsError.INVALID_ARGUMENT,
            UnityAds.UnityAdsError.AD_BLOCKER_DETECTED ->
                failAllAgents("${error.name} $message", 300f)

            else -> currentAgent?.showFailed("${error?.name} $message", 0)
        }
    }

    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: UnityAds.PlacementState,
        newState: UnityAds.PlacementState
    ) {
        // Only NO_FILL and DISABLED end a pending load. NO_FILL uses the agent's default retry and
        // DISABLED uses 300. All other states leave the entry in place.
        CASHandler.post {
            val agent = loadingAgents[placementId]
            if (agent != null) {
                if (newState == UnityAds.PlacementState.NO_FILL) {
                    loadingAgents.remove(placementId)
                    agent.onAdFailedToLoad("No Fill")
                } else if (newState == UnityAds.PlacementState.DISABLED) {
                    loadingAgents.remove(placementId)
                    agent.onAdFailedToLoad("Disabled placement", 300f)
                }
            }
        }
    }

    private fun failAllAgents(message: String, retryDelay: Float) {
        CASHandler.post {
            // If one agent's callback throws, the loop stops and the error is logged. The map is
            // cleared in either case.
            try {
                for ((_, agent) in loadingAgents) {
                    agent.onAdFailedToLoad(message, retryDelay)
                }
            } catch (t: Throwable) {
                wrapper?.warning("onUnityAdsError throw: ${t.localizedMessage}")
            }
            loadingAgents.clear()
        }
    }

    private class UnityBannerAgent(
        private val placement: String, private val provider: UnityAdsProvider
    ) : MediationBannerAgent(), BannerView.IListener {

        private var bannerView: BannerView? = null

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun getView(): BannerView? = bannerView

        override fun disposeAd() {
            // The view is passed to destroyMainThread before destroy and is then dropped, so the
            // next requestAd builds a new one.
            super.disposeAd()
            destroyMainThread(bannerView)
            bannerView?.destroy()
            bannerView = null
        }

        override fun requestAd() {
            // A banner that is already ready reports loaded again without a new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            if (!provider.checkReadyToLoad(this)) return

            // A view is rebuilt only when there is none or the size changed. For example, after a
            // 320x50 load, a 728x90 request disposes the old view and creates a 728x90 one.
            if (bannerView == null || size != loadedSize) {
                disposeAd()
                loadedSize = size
                bannerView = BannerView(
                    CASWeakActivity.get(), placement,
                    UnityBannerSize(loadedSize.width, loadedSize.height)
                )
            }
            bannerView!!.apply {
                // The listener is set again on each load, including for a reused view.
                setListener(this@UnityBannerAgent)
                load()
            }
            super.requestAd()
        }

        override fun onBannerLoaded(bannerAdView: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(bannerAdView: BannerView?) {
            onAdClicked()
        }

        override fun onBannerFailedToLoad(
            bannerAdView: BannerView?,
            errorInfo: BannerErrorInfo?
        ) {
            // NO_FILL uses the default retry. Other errors retry after 120 and carry the code name
            // and message.
            if (errorInfo?.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(
                    "${errorInfo?.errorCode?.name}: ${errorInfo?.errorMessage}",
                    120f
                )
            }
        }

        override fun onBannerLeftApplication(bannerAdView: BannerView?) {}
    }

    /**
     * It also implements () -> Unit so that registerAndLoad can pass it directly to
     * CASHandler.main.
     */
    private class UnityFullscreenAgent(
        internal val placementId: String, private val provider: UnityAdsProvider
    ) : MediationAgent(), () -> Unit {

        override fun getVersionInfo(): String = SdkProperties.getVersionName()

        override fun isAdReady(): Boolean = checkAdReadyMainThread()

        /**
         * Readiness comes from the SDK for this placement, not from a loaded flag.
         */
        override fun isAdReadyMainThread(): Boolean = UnityAds.isReady(placementId)

        override fun requestAd() {
            provider.registerAndLoad(this)
        }

        // Posted to the main thread by registerAndLoad
        override fun invoke() {
            UnityAds.load(placementId)
        }

        override fun showAd() {
            val activity = CASWeakActivity.get()
            // The finishing check runs before currentAgent is set, so a rejected show leaves the
            // earlier agent in place. Setting currentAgent before show lets the start callback
            // find this agent.
            if (activity.isFinishing) throw Exception("Target activity is finishing")
            provider.currentAgent = this
            UnityAds.show(activity, placementId)
        }
    }
}
