/*
 * Connects the SuperAwesome SDK to the mediation framework by building one agent per ad format and
 * passing SDK events on to them. Interstitial and rewarded agents are kept in two maps keyed by
 * placement id. The provider is the shared listener for the SDK's interstitial and video classes,
 * and onEvent hands each event to the agent that owns that placement in either map. Fullscreen
 * agents learn that a load has finished only through those listeners, which initMain sets. Banner
 * agents build their own SABannerAd view and listen to it directly, loading on request and playing
 * on the first show after that.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.ViewGroup
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

internal class SuperAwesomeProvider : MediationProvider, SAInterface {

    /**
     * Keeping two maps lets the same placement id be used once as an interstitial and once as a
     * rewarded ad.
     */
    private val interstitials = LinkedHashMap<Int, FullscreenAgent>()
    private val rewardeds = LinkedHashMap<Int, FullscreenAgent>()

    /**
     * Adds the agent to the map for its kind and throws if that placement is already there, so
     * each placement has one agent per kind. Test mode is turned on for the whole SDK video or
     * interstitial class, not for this agent alone.
     */
    private fun createAgent(placement: Int, isVideo: Boolean, isRewarded: Boolean, testMode: Boolean): FullscreenAgent {
        val agent = FullscreenAgent(placement, isVideo, isRewarded)
        if (isRewarded) {
            if (rewardeds.containsKey(placement)) {
                throw Error("Placement already exist")
            } else rewardeds[placement] = agent
        } else {
            if (interstitials.containsKey(placement))
                throw Error("Placement already exist")
            else interstitials[placement] = agent
        }

        if (testMode) {
            if (isVideo) SAVideoAd.enableTestMode()
            else SAInterstitialAd.enableTestMode()
        }
        return agent
    }

    override val versionAndVerify: String get() {
        // Passing null to the field read works only because VERSION_NAME is static; a missing
        // class or field throws here.
        return Class.forName("tv.superawesome.sdk.BuildConfig").getField("VERSION_NAME")[null] as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(info.getInt("banner_Id", 30471, 0),
                info.getInt("banner_tablet", 30475, 0),
                info.getInt("banner_mpu", 30472, 0),
                info.isDemo)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // A positive isInterVideo value sends this interstitial through the video API rather than
        // the interstitial API.
        return createAgent(info.getInt("inter_Id", 30473, null), info.getInt("isInterVideo", 0, 0) > 0, false, info.isDemo)
    }

    override fun initMain(wrapper: MediationWrapper) {
        val app = CASWeakActivity.get().application
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(app, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded agents always use the video API.
        return createAgent(info.getInt("reward_Id", 30479, null), true, true, info.isDemo)
    }

    /**
     * If a placement id is in both maps, both agents get the event.
     */
    override fun onEvent(placementId: Int, event: SAEvent?) {
        interstitials[placementId]?.handleEvent(event)
        rewardeds[placementId]?.handleEvent(event)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(1)
    }

    override val requiredVersion get() = "7.2.13"

    override val isEarlyInit get() = false

    /**
     * The agent is also a no-argument function, so requestAd can post it to the main thread as its
     * load task.
     */
    private class FullscreenAgent(private val placementId: Int, private val isVideo: Boolean, private val isRewarded: Boolean) : MediationAgent(), () -> Unit {
        // Set while this agent is showing, so events of other shows are ignored
        private var isPlaying = false

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return if (isVideo) SAVideoAd.hasAdAvailable(placementId)
            else SAInterstitialAd.hasAdAvailable(placementId)
        }

        /**
         * If the SDK already holds an ad for this placement, the load is reported at once.
         * Otherwise loading is queued on the main thread with no delay, and the result arrives
         * later through handleEvent.
         */
        override fun requestAd() {
            if (isAdReady()) onAdLoaded()
            else CASHandler.main(0L, this)
        }

        override fun showAd() {
            isPlaying = true
            if (isVideo) {
                // The close button is shown only for videos that are not rewarded.
                SAVideoAd.setCloseButton(!isRewarded)
                SAVideoAd.play(placementId, CASWeakActivity.get())
            } else SAInterstitialAd.play(placementId, CASWeakActivity.get())
        }

        // Runs on the main thread to load the ad
        override fun invoke() {
            try {
                if (isVideo) SAVideoAd.load(placementId, CASWeakActivity.get())
                else SAInterstitialAd.load(placementId, CASWeakActivity.get())
            } catch (e: Throwable) {
                onAdFailedToLoad(e.toString())
            }
        }

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion(null)
        }

        /**
         * Load events count whether or not this agent is playing, since loading happens before any
         * show. Show events count only while isPlaying is set. For example, adEnded reports
         * completion for a rewarded agent that is playing, but an interstitial ignores it. Failing
         * to show and closing both clear isPlaying, so later events are not credited to this
         * agent.
         */
        fun handleEvent(event: SAEvent?) {
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adShown -> if (isPlaying) onAdShown()
                SAEvent.adClicked -> if (isPlaying) onAdClicked()
                SAEvent.adEnded -> if (isPlaying && isRewarded) onAdCompleted()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adFailedToShow -> if (isPlaying) {
                    isPlaying = false
                    Log.e("CAS", "Catched SuperAwesome", Error())
                    showFailed("Internal", -1L)
                }
                SAEvent.adClosed -> if (isPlaying) {
                    isPlaying = false
                    onAdClosed()
                }
                else -> {}
            }
        }
    }

    private class BannerAgent(private val bannerId: Int, private val tabletId: Int, private val mpuId: Int, private val testMode: Boolean) : MediationBannerAgent(), SAInterface {
        private var bannerView: SABannerAd? = null
        private var pendingShow = false
        /**
         * A random id in this range is given to every view this agent creates.
         */
        private val adId: Int = SAUtils.randomNumberBetween(1000000, 1500000)

        /**
         * The banner is ready only when the base agent agrees and the current view holds an ad;
         * with no view the answer is false.
         */
        override fun isAdReady(): Boolean {
            return super.isAdReady() && getView()?.hasAdAvailable() ?: false
        }

        override fun getVersionInfo(): String {
            return SAVersion.getSDKVersion(null)
        }

        override fun getView() = bannerView

        fun setView(view: SABannerAd?) {
            bannerView = view
        }

        override fun requestAd() {
            if (!validateSize()) return
            if (isAdReady()) {
                onAdLoaded()
                return
            }

            // Size index 1 selects the tablet id, 2 selects the MPU id, and any other index
            // selects the standard banner id. An id below 1, such as 0, is reported as a wrong
            // size.
            val placementId = when (loadedSizeIndex) {
                1 -> tabletId
                2 -> mpuId
                else -> bannerId
            }

            if (placementId < 1) {
                onAdWrongSize()
                return
            }

            // The view gets the size that was loaded and starts loading at once. This agent, not
            // the provider, receives the view's events.
            val view = SABannerAd(CASWeakActivity.get()).apply {
                setId(adId)
                setListener(this@BannerAgent)
                if (testMode) setTestMode(true)
                setColorTransparent()
                layoutParams = ViewGroup.LayoutParams(loadedSize.width, loadedSize.height)

                load(placementId)
            }
            setView(view)
            // pendingShow makes the first showAd after this request call play once; later shows
            // skip play.
            pendingShow = true
            super.requestAd()
        }

        override fun showAd() {
            super.showAd()

            if (pendingShow) {
                pendingShow = false
                // The non-null assertion relies on requestAd having set the view before
                // pendingShow was raised.
                getView()!!.play(CASWeakActivity.get())
            }
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // disposeAd passes the view to destroyMainThread, so close runs here on the main
            // thread.
            if (target is SABannerAd) target.close()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(getView())
            setView(null)
        }

        override fun onEvent(placementId: Int, event: SAEvent?) {
            // Events for any id other than the three configured placements are ignored.
            if (bannerId != placementId && placementId != tabletId && placementId != mpuId)
                return
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                SAEvent.adFailedToShow -> showFailed("Internal", 4000)
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                else -> log("Unknown event: $event")
            }
        }
    }
}
