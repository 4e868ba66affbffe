/*
 * Runs the SuperAwesome adapter against the recording SDK stubs through the HostTest helpers,
 * checking event lists and logged calls in exact order. The provider and the banner agent both
 * take SDK events through SAInterface.onEvent with a placement number. Each test delivers those
 * events by hand, or lets posted callbacks run with idle() or await, and then checks how the
 * events are routed. The cases cover delayed init, choosing a banner placement by size, one agent
 * per placement, and which events count while an ad is or is not showing.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.example.await
import com.cleversolutions.example.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface

class SuperAwesomeTest : HostTest("SuperAwesome") {
    @Test
    fun initSetsTheListenersFirstAndIsDelayed() {
        val network = network("", """"debugMode": true,""")
        assertTrue(network.init())
        // Init is expected to leave the wrapper DELAYED rather than ready and to make loading mode
        // 1 the default.
        assertEquals(MediationWrapper.State.DELAYED, network.wrapper.state)
        assertEquals(1, network.info.loadingModeDefault)
        assertEquals("7.2.13", network.provider.versionAndVerify)
        // Both fullscreen listeners must be set before init(true), and true comes from the
        // debugMode option.
        assertEquals(listOf("SAInterstitialAd.setListener()", "SAVideoAd.setListener()", "init(true)"), logs())
    }

    @Test
    fun bannerTakesThePlacementOfItsSizeAndPlaysOncePerRequest() {
        // For a 300x250 banner, the placement chosen from these three IDs is expected to be
        // banner_mpu, 203, as the filtered logs show.
        val network = network(""""banner_Id": "201", "banner_tablet": "0", "banner_mpu": "203"""", bannerSize = "[300, 250]")
        assertTrue(network.init())
        val banner = network.ad("banner")
        val agent = banner.agent as MediationBannerAgent
        assertTrue(banner.load())
        banner.show()
        // Two shows give two "shown" events but only one SABannerAd.play(203), so play happens
        // once per loaded request.
        banner.show()
        banner.click()
        agent.disposeAd()
        // idle() lets posted work run, so the close(203) from disposeAd is logged before the
        // check.
        idle()
        assertEquals(listOf("SABannerAd.load(203)", "SABannerAd.play(203)", "SABannerAd.close(203)"), logs().filter { it.endsWith("(203)") })
        agent.size = AdSize(728, 90)
        // At 728x90 the load fails at once with "Wrong size 728x90" and retry delay -1, and the
        // event list gains "log" before "failed".
        assertFalse(banner.load())
        assertEquals("Wrong size 728x90" to -1f, agent.lastError to agent.retryDelay)
        assertEquals(listOf("loaded", "shown", "shown", "clicked", "log", "failed"), banner.events)
    }

    @Test
    fun interstitialIsOnePerPlacementAndReusesAnAvailableAd() {
        val network = network(""""inter_Id": "301", "isInterVideo": "1"""")
        assertTrue(network.init())
        val inter = network.ad("interstitial")
        // A second interstitial on the same placement must throw an Error with this message.
        assertEquals("Placement already exist", assertThrows(Error::class.java) { network.ad("interstitial") }.message)
        assertTrue(inter.load())
        // The second load reuses the available ad, so only one SAVideoAd.load(301) is logged;
        // isInterVideo "1" routes the interstitial to SAVideoAd.
        assertTrue(inter.load())
        inter.agent.showAd()
        (network.provider as SAInterface).onEvent(301, SAEvent.adClicked)
        // await blocks until the posted close arrives, which makes the event order below stable.
        await { inter.lastEvent == "closed" }
        assertEquals(listOf("loaded", "loaded", "clicked", "shown", "closed"), inter.events)
        assertEquals(listOf("SAVideoAd.load(301)", "SAVideoAd.play(301)"), logs().filter { it.endsWith("(301)") })
        // With demoAdMode and no inter_Id, the load is expected to enable test mode and use the
        // placement shown in the expected log.
        assertTrue(network("", """"demoAdMode": true,""").apply { assertTrue(init()) }.ad("interstitial").load())
        assertTrue(logs().containsAll(listOf("SAInterstitialAd.enableTestMode()", "SAInterstitialAd.load(30473)")))
    }

    @Test
    fun rewardedPlaysWithoutCloseButtonAndReportsAShowFailureOnce() {
        val network = network(""""reward_Id": "401"""")
        assertTrue(network.init())
        val reward = network.ad("rewarded")
        assertTrue(reward.load())
        reward.show()
        assertEquals(listOf("loaded", "shown", "completed", "closed"), reward.events)
        assertTrue(logs().containsAll(listOf("SAVideoAd.setCloseButton(false)", "SAVideoAd.play(401)")))
        // After the ad has closed, this show fails once; the late adClosed for 401 adds no further
        // event.
        reward.show()
        (network.provider as SAInterface).onEvent(401, SAEvent.adClosed)
        idle()
        assertEquals(listOf("loaded", "shown", "completed", "closed", "show failed"), reward.events)
    }

    @Test
    fun eventsRouteByPlacementAndShowState() {
        // The interstitial and rewarded agents share placement 501, so each event for 501 reaches
        // both; no init is needed for this routing.
        val network = network(""""inter_Id": "501", "reward_Id": "501", "banner_Id": "502"""")
        val inter = network.ad("interstitial")
        val reward = network.ad("rewarded")
        val provider = network.provider as SAInterface
        listOf(SAEvent.adLoaded, SAEvent.adShown, SAEvent.adClicked, SAEvent.adEnded, SAEvent.adFailedToShow,
            SAEvent.adClosed, SAEvent.adEmpty, SAEvent.adFailedToLoad).forEach { provider.onEvent(501, it) }
        provider.onEvent(502, SAEvent.adLoaded)
        for (ad in listOf(inter, reward)) {
            // With nothing showing, the eight events leave each agent with only a load and two
            // failures, and lastError "Load failed".
            assertEquals(listOf("loaded", "failed", "failed"), ad.events)
            assertEquals("Load failed", ad.agent.lastError)
        }
        val banner = network.ad("banner")
        listOf(SAEvent.adLoaded, SAEvent.adClicked, SAEvent.adFailedToShow, SAEvent.adEmpty, SAEvent.adClosed)
            .forEach { (banner.agent as SAInterface).onEvent(502, it) }
        (banner.agent as SAInterface).onEvent(999, SAEvent.adClicked)
        // The five banner events map one to one: loaded, clicked, show failed, failed for adEmpty,
        // and log for adClosed.
        assertEquals(listOf("loaded", "clicked", "show failed", "failed", "log"), banner.events)
    }
}
