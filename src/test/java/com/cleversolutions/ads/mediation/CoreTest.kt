/*
 * Checks the core classes on their own, without a host: option listeners, the lookup order of
 * network settings, the banner size choice, and the state an agent derives from its events. The
 * banner field is an agent with no view, used directly for the size and event checks. JUnit builds
 * a new test class instance per test, so its state does not carry over between tests.
 */
package com.cleversolutions.ads.mediation

import android.graphics.Point
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val banner = object : MediationBannerAgent() {
        override fun getVersionInfo() = ""

        override fun getView() = null
    }

    @Test
    fun optionChangesReachEveryListener() {
        val settings = AdsSettings()
        val calls = mutableListOf<String>()
        // Two identical listeners are registered, so each change must be recorded twice, in order.
        repeat(2) {
            settings.optionChangedEvent.add(object : AdsSettings.OptionsListener {
                override fun onGDPRStateChanged(consent: Boolean?) { calls += "gdpr $consent" }
                override fun onCCPAStateChanged(doNotSell: Boolean?) { calls += "ccpa $doNotSell" }
                override fun onTaggedForChildrenChanged(forChildren: Boolean?) { calls += "children $forChildren" }
                override fun onMuteAdSoundsChanged(muted: Boolean) { calls += "mute $muted" }
                override fun onDebugModeChanged(debug: Boolean) { calls += "debug $debug" }
            })
        }
        settings.consent = true
        // Null is passed to the listeners unchanged, as unknown.
        settings.doNotSell = null
        settings.isTaggedForChildren = false
        settings.mutedAdSounds = true
        settings.debugMode = true
        val once = listOf("gdpr true", "ccpa null", "children false", "mute true", "debug true")
        assertEquals(once.flatMap { listOf(it, it) }, calls)
        assertEquals(false, settings.isTaggedForChildren)
    }

    @Test
    fun infoAnswersDemoValueThenSettingThenDefault() {
        val info = MediationInfo(mapOf("name" to "app", "id" to "7"), false)
        assertEquals("app", info.getString("name", "demo", ""))
        assertEquals("", info.getString("other", "demo", ""))
        assertEquals(7, info.getInt("id", 1, null))
        assertEquals(5L, info.getLong("other", 1, 5L))
        // A missing key with a null default throws, also for numbers.
        assertThrows(IllegalArgumentException::class.java) { info.getInt("other", 1, null) }
        val demo = MediationInfo(mapOf("id" to "7"), true)
        // Demo mode ignores the setting of 7.
        assertEquals(1, demo.getInt("id", 1, null))
        assertEquals("demo", demo.getString("other", "demo", null))
    }

    @Test
    fun bannerTakesTheClosestStandardSizeThatFits() {
        // 400x60 fits only 320x50. 1024x768 fits all three and takes 728x90, whose sum of 818
        // beats 550 and 370. mapOf keeps insertion order, so the last pass leaves loadedSize at
        // 728x90.
        mapOf(
            AdSize(320, 50) to 0, AdSize(728, 90) to 1, AdSize(300, 250) to 2,
            AdSize(400, 60) to 0, AdSize(1024, 768) to 1,
        ).forEach { (asked, index) ->
            banner.size = asked
            assertTrue(banner.validateSize())
            assertEquals(asked.toString(), index, banner.loadedSizeIndex)
        }
        assertEquals(AdSize(728, 90), banner.loadedSize)
        banner.size = AdSize(728, 90)
        assertEquals(1, banner.findClosestSize(arrayOf(Point(320, 50), Point(728, 90))))
        banner.size = AdSize(300, 250)
        // Neither offered size fits 300x250: 320 is too wide, and so is 728.
        assertEquals(-1, banner.findClosestSize(arrayOf(Point(320, 50), Point(728, 90))))
        banner.size = AdSize(200, 40)
        assertFalse(banner.validateSize())
        // 200x40 fits no standard size, so validateSize reports a wrong-size failure with delay
        // -1.
        assertEquals("Wrong size 200x40" to -1f, banner.lastError to banner.retryDelay)
    }

    @Test
    fun agentKeepsItsStateFromEvents() {
        val events = mutableListOf<String>()
        banner.eventListener = { event, detail -> events += "$event $detail".trim() }
        banner.onAdLoaded()
        assertTrue(banner.isAdReady())
        banner.showAd()
        assertFalse(banner.isAdCached())
        banner.onAdFailedToLoad("No Fill")
        assertEquals("No Fill" to MediationAgent.DEFAULT_RETRY_DELAY, banner.lastError to banner.retryDelay)
        banner.onAdFailedToLoad("Invalid Zone", 120f)
        assertEquals(120f, banner.retryDelay)
        banner.onEcpmChanged(2.5)
        banner.onAdLoaded()
        // onRefreshed gives back the 2.5 set before the load, then zeroes cpm and drops the cached
        // ad without reporting an event.
        assertEquals(2.5f, banner.onRefreshed())
        assertEquals(0.0, banner.cpm, 0.0)
        assertFalse(banner.isAdCached())
        banner.onAdLoaded()
        // requestAd clears the cached ad but reports nothing, so the list ends with the two loaded
        // events.
        banner.requestAd()
        assertFalse(banner.isAdCached())
        assertEquals(
            listOf("loaded", "shown", "failed No Fill, retry in 10.0 s", "failed Invalid Zone, retry in 120.0 s", "eCPM 2.5", "loaded", "loaded"),
            events
        )
    }
}
