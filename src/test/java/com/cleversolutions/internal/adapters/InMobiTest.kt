/*
 * Runs the InMobi adapter through the HostTest helpers against the stub InMobi SDK, which records
 * each call it receives. Every test builds a network from JSON settings and options, then runs
 * init, loads, shows or clicks. It then compares the adapter's event names and the recorded SDK
 * calls with exact lists, so their order is part of what is checked. The cases cover how init maps
 * privacy options, live option changes, the bidding banner path, fullscreen show failure, and how
 * each request status becomes an error message and retry delay.
 */
package com.cleversolutions.internal.adapters

import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationAgent.Companion.DEFAULT_RETRY_DELAY
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InMobiTest : HostTest("InMobi") {
    @Test
    fun initPushesOptionsThenInitsWithTheConsent() {
        // With consent false and taggedForChildren true, init is expected to set the age group and
        // education before calling init. It also passes a GDPR object whose gdpr_consent_available
        // is false while gdpr stays "1".
        val network = network(""""AccountID": "acc-1"""", """"consent": false, "taggedForChildren": true,""")
        assertTrue(network.init())
        assertEquals(
            listOf("setLogLevel(NONE)", "setApplicationMuted(false)", "setAgeGroup(BELOW_18)",
                "setEducation(HIGH_SCHOOL_OR_LESS)", """init(acc-1, {"gdpr_consent_available":false,"gdpr":"1"})"""),
            logs()
        )
        // An empty AccountID must make init return false and leave its message on the wrapper.
        val empty = network(""""AccountID": """"")
        assertFalse(empty.init())
        assertEquals("Empty account ID", empty.wrapper.message)
    }

    @Test
    fun optionChangesReachTheSdk() {
        assertTrue(network(""""AccountID": "acc"""").init())
        // Only calls logged after this count are compared, so init's own calls stay out of the
        // expected list.
        val before = logs().size
        host.setOptions(JSONObject("""{"consent": true, "taggedForChildren": false, "mutedAdSounds": true, "debugMode": true}"""))
        // A null consent must still reach the SDK as updateGDPRConsent(null), while
        // taggedForChildren false adds nothing to the expected list.
        host.setOptions(JSONObject("""{"consent": null}"""))
        assertEquals(
            listOf("""updateGDPRConsent({"gdpr_consent_available":true,"gdpr":"1"})""", "setApplicationMuted(true)",
                "setLogLevel(DEBUG)", "updateGDPRConsent(null)"),
            logs().drop(before)
        )
    }

    @Test
    fun rtbBannerReportsTheBidThenLoadsIt() {
        val network = network(""""AccountID": "acc", "banner_rtb": "55"""", """"taggedForChildren": false,""", "[728, 90]")
        assertTrue(network.init())
        val banner = network.ad("banner")
        val agent = banner.agent as MediationBannerAgent
        assertTrue(banner.load())
        // A load on a bid placement is expected to report eCPM from the fetched bid, then "failed"
        // and "loaded"; every bid round below repeats these three.
        assertEquals(listOf("eCPM", "failed", "loaded"), banner.events)
        val container = agent.getView() as FrameLayout
        assertEquals(agent.size.widthPixels(activity), container.layoutParams.width)
        assertEquals(agent.size.heightPixels(activity), container.layoutParams.height)
        assertTrue(container.getChildAt(0) is InMobiBanner)
        banner.show()
        banner.click()
        assertTrue(agent.onRefreshed() > 0)
        // The expected log list shows this second round calling load(55) straight after setExtras
        // with no new preload, so a won bid is kept for the next request.
        assertTrue(banner.load())
        // A failed load of the fetched bid discards it, so the next request fetches a new one.
        val inMobiBanner = (agent.getView() as FrameLayout).getChildAt(0) as InMobiBanner
        // The stub banner keeps its listener private and never reports a failure itself, so
        // reflection fetches the listener to deliver a NO_FILL by hand.
        val listener = InMobiBanner::class.java.getDeclaredField("listener").apply { isAccessible = true }
        (listener.get(inMobiBanner) as BannerAdEventListener)
            .onAdLoadFailed(inMobiBanner, InMobiAdRequestStatus(StatusCode.NO_FILL, null))
        assertTrue(banner.load())
        agent.disposeAd()
        assertNull(agent.getView())
        assertEquals(listOf("eCPM", "failed", "loaded", "shown", "clicked", "eCPM", "failed", "loaded", "failed", "eCPM", "failed", "loaded"),
            banner.events)
        // Keeping only setExtras, preload and load entries and taking six gives three rounds. They
        // are preload(55), then load(55) on the kept bid, then preload(55) again after the
        // failure; coppa=0 follows from taggedForChildren false.
        assertEquals(
            listOf("InMobiBanner.setExtras({coppa=0})", "InMobiBanner.preload(55)", "InMobiBanner.setExtras({coppa=0})",
                "InMobiBanner.load(55)", "InMobiBanner.setExtras({coppa=0})", "InMobiBanner.preload(55)"),
            logs().filter { it.startsWith("InMobiBanner.setExtras") || it.startsWith("InMobiBanner.p") || it.startsWith("InMobiBanner.load") }
                .take(6)
        )
    }

    @Test
    fun fullscreenLoadsShowsAndReportsADisplayFailure() {
        // The interstitial has a plain placement and is expected to call load(11) only, while the
        // rewarded ad uses reward_rtb and goes through preload(12) and then load(12).
        val network = network(""""AccountID": "acc", "inter_PlacementID": "11", "reward_rtb": "12"""")
        assertTrue(network.init())
        val inter = network.ad("interstitial")
        assertTrue(inter.load())
        assertTrue(inter.agent.isAdReady())
        inter.show()
        assertEquals(listOf("loaded", "shown", "completed", "closed"), inter.events)
        assertFalse(inter.agent.isAdReady())
        // The stub clears readiness on the first show, so this show reaches onAdDisplayFailed and
        // the last event is "show failed".
        inter.show()
        assertEquals("show failed", inter.lastEvent)
        val reward = network.ad("rewarded")
        assertTrue(reward.load())
        assertEquals(listOf("eCPM", "failed", "loaded"), reward.events)
        assertTrue(logs().containsAll(listOf("InMobiInterstitial.load(11)", "InMobiInterstitial.preload(12)", "InMobiInterstitial.load(12)")))
    }

    @Test
    fun requestStatusesMapToMessagesAndRetryDelays() {
        val network = network(""""AccountID": "acc", "inter_PlacementID": "11"""")
        val ad = network.ad("interstitial")
        val provider = network.provider as InMobiAdapter
        // Each status code maps to a fixed message and retry delay, e.g. REQUEST_TIMED_OUT gives
        // ("Poor internet connection", 10f); only INTERNAL_ERROR passes the SDK's own message
        // through.
        mapOf(
            StatusCode.NO_FILL to ("No Fill" to DEFAULT_RETRY_DELAY),
            StatusCode.REQUEST_TIMED_OUT to ("Poor internet connection" to 10f),
            StatusCode.GDPR_COMPLIANCE_ENFORCED to ("Is not GDPR compliant" to 5f),
            StatusCode.EARLY_REFRESH_REQUEST to ("The Ad Request cannot be done so frequently" to 5f),
            StatusCode.INTERNAL_ERROR to ("Server said no" to DEFAULT_RETRY_DELAY),
        ).forEach { (code, expected) ->
            provider.handleRequestStatus(ad.agent, InMobiAdRequestStatus(code, "Server said no"))
            assertEquals(expected, ad.agent.lastError to ad.agent.retryDelay)
        }
        // REPETITIVE_LOAD counts as a successful load, not a failure.
        provider.handleRequestStatus(ad.agent, InMobiAdRequestStatus(StatusCode.REPETITIVE_LOAD, "again"))
        assertEquals("loaded", ad.lastEvent)
        // A null status is expected to fail the agent while leaving lastError null.
        provider.handleRequestStatus(ad.agent, null)
        assertEquals("failed", ad.lastEvent)
        assertNull(ad.agent.lastError)
    }
}
