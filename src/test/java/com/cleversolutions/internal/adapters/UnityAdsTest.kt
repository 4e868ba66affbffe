/*
 * Runs the Unity Ads adapter against the recording UnityAds stub, comparing adapter events and
 * logged SDK calls with exact lists. The SDK's initialized flag lives on a process-wide object, so
 * @Before clears it to give each test a fresh init. Init is expected to commit privacy metadata,
 * set debug mode and add the listener. The SDK is only initialized later, on the first load. The
 * provider and the banner agent both act as SDK listeners, so tests call their callbacks directly
 * and then use drainWorker() to let queued work run before checking the agent's error text and
 * retry delay.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent.Companion.DEFAULT_RETRY_DELAY
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.PlacementState
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class UnityAdsTest : HostTest("UnityAds") {
    /** The SDK is initialized once per process: each test starts before that. */
    @Before
    fun uninitializedSdk() = UnityAds::class.java.getDeclaredField("initialized").run {
        isAccessible = true
        // UnityAds is a Kotlin object, so its private property compiles to a static field; that is
        // why the receiver passed here is null.
        setBoolean(null, false)
    }

    @Test
    fun initCommitsKnownPrivacyAndInitializesOnceOnTheFirstLoad() {
        val network = network(""""GameID": "g-1"""", """"demoAdMode": true, "doNotSell": true,""")
        assertTrue(network.init())
        // doNotSell true is committed as privacy.consent=false, and no initialize call happens
        // during init.
        assertEquals(listOf("MetaData.commit({privacy.consent=false})", "setDebugMode(false)", "addListener()"), logs())
        assertTrue(network.ad("interstitial").load())
        assertTrue(network.ad("rewarded").load())
        // Two loads give exactly one initialize, with test mode on and per-placement load on;
        // demoAdMode replaces the configured GameID with the one in this expected call.
        assertEquals(listOf("initialize(1384702, true, true)"), logs().filter { it.startsWith("initialize") })
        val empty = network(""""GameID": """"")
        assertFalse(empty.init())
        // An empty GameID must make init fail with this message.
        assertEquals("Game ID Not Found", empty.wrapper.message)
    }

    @Test
    fun optionChangesReachTheSdk() {
        assertTrue(network(""""GameID": "g"""").init())
        val before = logs().size
        host.setOptions(JSONObject("""{"consent": true, "doNotSell": false, "debugMode": true}"""))
        host.setOptions(JSONObject("""{"consent": null, "doNotSell": null}"""))
        // consent true becomes gdpr.consent, doNotSell false becomes privacy.consent=true, and the
        // nulls in the second call add nothing.
        assertEquals(
            listOf("MetaData.commit({gdpr.consent=true})", "MetaData.commit({privacy.consent=true})", "setDebugMode(true)"),
            logs().drop(before)
        )
    }

    @Test
    fun bannerIsRebuiltForANewSizeAndMapsFailures() {
        val banner = network(""""GameID": "g", "banner_PlacementID": "b-1"""").apply { assertTrue(init()) }.ad("banner")
        val agent = banner.agent as MediationBannerAgent
        assertTrue(banner.load())
        banner.show()
        banner.click()
        val first = agent.getView()
        agent.size = AdSize(728, 90)
        // After a size change, the next load must destroy the old BannerView and build a new one
        // at 728x90, so the view is a different object.
        assertTrue(banner.load())
        assertNotSame(first, agent.getView())
        assertTrue(logs().containsAll(listOf("BannerView.destroy(b-1)", "BannerView(b-1, UnityBannerSize(width=728, height=90))")))
        (agent as BannerView.IListener).onBannerFailedToLoad(null, BannerErrorInfo("none", BannerErrorCode.NO_FILL))
        // The agent is itself the banner listener, and a null view is accepted here. NO_FILL maps
        // to "No Fill" with the default delay, while UNKNOWN yields "UNKNOWN: broken" with 120
        // seconds.
        assertEquals("No Fill" to DEFAULT_RETRY_DELAY, agent.lastError to agent.retryDelay)
        agent.onBannerFailedToLoad(null, BannerErrorInfo("broken", BannerErrorCode.UNKNOWN))
        assertEquals("UNKNOWN: broken" to 120f, agent.lastError to agent.retryDelay)
        agent.disposeAd()
        assertNull(agent.getView())
        assertEquals(listOf("loaded", "shown", "clicked", "loaded", "failed", "failed"), banner.events)
    }

    @Test
    fun fullscreenLoadsOncePerPlacementAndShowsToCompletion() {
        val network = network(""""GameID": "g", "inter_PlacementID": "v-1", "reward_PlacementID": "r-1"""")
        assertTrue(network.init())
        val inter = network.ad("interstitial")
        assertTrue(inter.load())
        inter.show()
        assertEquals(listOf("loaded", "shown", "completed", "closed"), inter.events)
        val reward = network.ad("rewarded")
        assertTrue(reward.load())
        // A second load of the same rewarded placement must be refused with "An ad is already
        // loading".
        assertFalse(reward.load())
        assertEquals("An ad is already loading", reward.agent.lastError)
        // Once the activity is finished, the show must fail without ever calling UnityAds.show.
        activity.finish()
        reward.show()
        assertEquals("show failed", reward.lastEvent)
        assertFalse("show(r-1)" in logs())
    }

    @Test
    fun sdkEventsRouteToThePendingAndShowingAgents() {
        val network = network(""""GameID": "g", "inter_PlacementID": "v-2", "reward_PlacementID": "r-2"""")
        assertTrue(network.init())
        val provider = network.provider as IUnityAdsExtendedListener
        val inter = network.ad("interstitial")
        // Each round loads and shows again; a SKIPPED finish closes the ad, while an ERROR finish
        // adds no event, as the list below shows.
        for (state in listOf(UnityAds.FinishState.SKIPPED, UnityAds.FinishState.ERROR)) {
            assertTrue(inter.load())
            inter.agent.showAd()
            provider.onUnityAdsFinish("v-2", state)
            drainWorker()
        }
        assertEquals(listOf("loaded", "closed", "loaded"), inter.events)

        val reward = network.ad("rewarded")
        // Loads the rewarded ad, fires one failure route, lets it settle, and returns the agent's
        // error and retry delay.
        fun failPending(route: () -> Unit): Pair<String?, Float> {
            assertTrue(reward.load())
            route()
            drainWorker()
            return reward.agent.lastError to reward.agent.retryDelay
        }
        // Placement NO_FILL keeps the default delay, DISABLED waits 300, NOT_INITIALIZED gives -1,
        // and AD_BLOCKER_DETECTED waits 300; SDK errors put the code before the message.
        assertEquals("No Fill" to DEFAULT_RETRY_DELAY, failPending { provider.onUnityAdsPlacementStateChanged("r-2", PlacementState.READY, PlacementState.NO_FILL) })
        assertEquals("Disabled placement" to 300f, failPending { provider.onUnityAdsPlacementStateChanged("r-2", PlacementState.READY, PlacementState.DISABLED) })
        assertEquals("NOT_INITIALIZED down" to -1f, failPending { provider.onUnityAdsError(UnityAds.UnityAdsError.NOT_INITIALIZED, "down") })
        assertEquals("AD_BLOCKER_DETECTED blocked" to 300f, failPending { provider.onUnityAdsError(UnityAds.UnityAdsError.AD_BLOCKER_DETECTED, "blocked") })
        reward.agent.showAd()
        // A SHOW_ERROR during a show is expected to end as "show failed".
        provider.onUnityAdsError(UnityAds.UnityAdsError.SHOW_ERROR, "broken")
        assertEquals("show failed", reward.lastEvent)
    }
}
