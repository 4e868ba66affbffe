/*
 * Drives one network's adapter through the example host and checks the SDK calls it logs and the
 * events its agents report. Each case builds a fresh host and network from a settings string,
 * inits the network where needed, and compares logs() or an Ad's events with the expected lists.
 * Casts to the SDK's listener interfaces let a case call the agent's callbacks directly.
 */
package com.cleversolutions.internal.adapters

import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.cleversolutions.ads.mediation.MediationAgent.Companion.DEFAULT_RETRY_DELAY
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.example.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLovinTest : HostTest("AppLovin") {
    @Test
    fun initPushesKnownOptionsAndNeedsAKey() {
        // Top-level options go into the host config, so they reach AdsSettings before init. The
        // adapter is expected to push consent, muting, verbose logging and test devices before
        // creating the SDK instance with the key and starting it.
        val network = network(""""SDK_KEY": "key-1"""", """"consent": true, "debugMode": true, "testDeviceIDs": ["device-1"],""")
        assertTrue(network.init())
        // prepareSettings leaves loading mode 3 in info.
        assertEquals(3, network.info.loadingModeDefault)
        assertEquals(
            listOf("setHasUserConsent(true)", "setMuted(false)", "setVerboseLogging(true)",
                "setTestDeviceAdvertisingIds([device-1])", "getInstance(key-1)", "initializeSdk()"),
            logs()
        )
        val preset = network(""""SDK_KEY": "key-2"""").apply { wrapper.appID = "key-3" }
        assertTrue(preset.init())
        // An app ID set on the wrapper before init wins over SDK_KEY; the instance call is second
        // to last, just before initializeSdk.
        assertEquals("getInstance(key-3)", logs()[logs().size - 2])
        val keyless = network(""""SDK_KEY": """"")
        assertFalse(keyless.init())
        // Init fails, and the wrapper keeps the adapter's reason as its message.
        assertEquals("SDK Key Not found", keyless.wrapper.message)
    }

    @Test
    fun optionChangesReachTheSdk() {
        assertTrue(network(""""SDK_KEY": "key"""").init())
        // Only log lines after this count mark are compared below.
        val before = logs().size
        // Unknown consent is expected to arrive as no consent, and unknown doNotSell as opted out;
        // each change arrives as one SDK call, in key order.
        host.setOptions(org.json.JSONObject("""{"consent": null, "doNotSell": null, "taggedForChildren": false, "mutedAdSounds": true, "debugMode": false}"""))
        assertEquals(
            listOf("setHasUserConsent(false)", "setDoNotSell(true)", "setIsAgeRestrictedUser(false)", "setMuted(true)", "setVerboseLogging(false)"),
            logs().drop(before)
        )
    }

    @Test
    fun bannerLoadsBySizeOrZoneAndSkipsOtherSizes() {
        val banner = network(""""SDK_KEY": "key"""").apply { assertTrue(init()) }.ad("banner")
        val agent = banner.agent as MediationBannerAgent
        assertTrue(banner.load())
        // Taken before disposal, to check afterwards that the view has left its parent.
        val view = agent.getView()!!
        banner.show()
        banner.click()
        agent.hideAd()
        agent.disposeAd()
        idle()
        // Disposal adds no event, and after idle the view has no parent.
        assertEquals(listOf("loaded", "shown", "clicked", "hidden"), banner.events)
        assertNull(view.parent)
        // The view is created after the load and is then resumed, paused and destroyed, in that
        // order.
        assertEquals(
            listOf("loadNextAd(BANNER)", "AppLovinAdView(BANNER)", "AppLovinAdView.resume()", "AppLovinAdView.pause()", "AppLovinAdView.destroy()"),
            logs().filter { it.startsWith("loadNext") || it.startsWith("AppLovinAdView") }
        )
        val zoned = network(""""SDK_KEY": "key", "banner_zoneID": "zone-1"""", bannerSize = "[728, 90]").apply { assertTrue(init()) }
        assertTrue(zoned.ad("banner").load())
        assertTrue("loadNextAdForZoneId(zone-1)" in logs())
        // A 300x250 banner passes validateSize, but no answer comes within 2 seconds, so load
        // records only "no answer" and returns false.
        val mrec = network(""""SDK_KEY": "key"""", bannerSize = "[300, 250]").apply { assertTrue(init()) }.ad("banner")
        assertFalse(mrec.load())
        assertEquals(listOf("no answer"), mrec.events)
    }

    @Test
    fun interstitialLoadsByZoneOrSizeAndReportsItsShow() {
        val ad = network(""""SDK_KEY": "key", "inter_zoneID": """"").apply { assertTrue(init()) }.ad("interstitial")
        assertTrue(ad.load())
        // show returns only after closed, so the click called next is recorded after it.
        ad.show()
        (ad.agent as AppLovinAdClickListener).adClicked(null)
        assertEquals(listOf("loaded", "shown", "closed", "clicked"), ad.events)
        // This zone setting loads by ad type, while zone-2 below loads by zone.
        assertTrue("loadNextAd(INTERSTITIAL)" in logs())
        assertTrue(network(""""SDK_KEY": "key", "inter_zoneID": "zone-2"""").apply { assertTrue(init()) }.ad("interstitial").load())
        assertTrue("loadNextAdForZoneId(zone-2)" in logs())
    }

    @Test
    fun rewardedCompletesOnlyAFullyWatchedVideo() {
        val ad = network(""""SDK_KEY": "key", "reward_zoneID": "zone-3"""").apply { assertTrue(init()) }.ad("rewarded")
        assertTrue(ad.load())
        assertTrue(ad.agent.isAdCached())
        ad.show()
        (ad.agent as AppLovinAdVideoPlaybackListener).videoPlaybackEnded(null, 60.0, false)
        // The playback that ended without being fully watched added no event; the only completed
        // came during show, before closed.
        assertEquals(listOf("loaded", "shown", "completed", "closed"), ad.events)
        assertTrue("preload(zone-3)" in logs())
    }

    @Test
    fun errorCodesMapToMessagesAndRetryDelays() {
        // The failure callback can be reached without init.
        val agent = network(""""SDK_KEY": "key"""").ad("interstitial").agent
        // 204 maps to No Fill with 60 s, several configuration errors map to 120 s, network and
        // timeout errors use the default, and an unknown code becomes UNSPECIFIED_ERROR with the
        // code appended.
        mapOf(
            204 to ("No Fill" to 60f), -7 to ("Invalid Zone" to 120f), -22 to ("SDK Disabled" to 120f),
            -103 to ("No net" to DEFAULT_RETRY_DELAY), -800 to ("Invalid response or wrong OS" to 120f),
            -900 to ("Invalid URL" to 120f), -102 to ("Fetch ad timeout" to DEFAULT_RETRY_DELAY),
            1 to ("UNSPECIFIED_ERROR 1" to DEFAULT_RETRY_DELAY),
        ).forEach { (code, expected) ->
            (agent as AppLovinAdLoadListener).failedToReceiveAd(code)
            assertEquals(expected, agent.lastError to agent.retryDelay)
        }
        // Each failure leaves the agent uncached.
        assertFalse(agent.isAdCached())
    }
}
