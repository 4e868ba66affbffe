// The example mediation host. A host app loads the adapters from their class names and drives
// them; this one does that for the networks of a settings file (README: its start command and
// keys), under Robolectric, which plays Android here, and prints one line per event.
package com.cleversolutions.example

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        // Sends Android log output to stdout, so adapter log lines appear among the printed
        // events.
        ShadowLog.stream = System.out
        // The settings file comes from the example.settings system property, else from this path
        // relative to the working directory.
        val file = File(System.getProperty("example.settings") ?: "example/settings.json")
        // Robolectric runs the Activity through its full setup lifecycle before Host registers it
        // with CASWeakActivity.
        Host(JSONObject(file.readText()), Robolectric.buildActivity(Activity::class.java).setup().get()).runAll()
    }
}

/**
 * Keys are the names expected under "networks" in the settings file; Network looks its name up
 * here, and a name not listed fails with NoSuchElementException.
 */
val PROVIDERS = mapOf(
    "AppLovin" to "com.cleversolutions.internal.adapters.AppLovinMediationProvider",
    "InMobi" to "com.cleversolutions.internal.adapters.InMobiAdapter",
    "UnityAds" to "com.cleversolutions.internal.adapters.UnityAdsProvider",
    "SuperAwesome" to "com.cleversolutions.internal.adapters.SuperAwesomeProvider",
)

class Host(private val config: JSONObject, private val activity: Activity) {
    // One settings object is shared by every wrapper and agent, so all networks read the same
    // option values.
    val settings = AdsSettings()
    private val demo = config.optBoolean("demoAdMode")

    init {
        // Set first, so providers created later can reach the Activity through CASWeakActivity.
        CASWeakActivity.set(activity)
        config.optJSONArray("testDeviceIDs")?.let { ids -> (0 until ids.length()).forEach { settings.testDeviceIDs.add(ids.getString(it)) } }
        // The file's top-level options are applied before any network exists; its "changes" object
        // goes through the same method at the end of runAll.
        setOptions(config)
    }

    /** Inits every network of the file, the early ones first, runs each format, then makes the option changes. */
    fun runAll() {
        // sortedByDescending is stable: it puts early-init providers first and keeps keys() order
        // among equals. Because it sorts, it builds every Network, and so instantiates every
        // provider, before the first init. filter then calls init in that order and drops networks
        // whose init failed.
        val networks = config.getJSONObject("networks").keys().asSequence().map { Network(it) }
            .sortedByDescending { it.provider.isEarlyInit }.filter { it.init() }.toList()
        for (network in networks) {
            val banner = network.ad("banner")
            // Only a loaded banner is shown, clicked, hidden and disposed; idle then runs
            // main-thread work queued by the disposal.
            if (banner.load()) {
                banner.show()
                banner.click()
                (banner.agent as MediationBannerAgent).hideAd()
                banner.agent.disposeAd()
                idle()
            }
            // Each format gets a fresh agent from the provider; a fullscreen show blocks until the
            // ad closes, its show fails, or 2 seconds pass.
            for (format in listOf("interstitial", "rewarded")) network.ad(format).run { if (load()) show() }
        }
        // Option changes come after all ads, so any listener added during init sees them; idle
        // then runs the main-thread work those listeners post.
        config.optJSONObject("changes")?.let { setOptions(it) }
        idle()
    }

    fun setOptions(options: JSONObject) {
        // JSON null becomes null, meaning unknown, for the three privacy flags. mutedAdSounds and
        // debugMode use getBoolean directly, so null there throws JSONException. Unknown keys are
        // ignored, and setters run in the object's key order.
        fun flag(key: String) = if (options.isNull(key)) null else options.getBoolean(key)
        for (key in options.keys()) when (key) {
            "consent" -> settings.consent = flag(key)
            "doNotSell" -> settings.doNotSell = flag(key)
            "taggedForChildren" -> settings.isTaggedForChildren = flag(key)
            "mutedAdSounds" -> settings.mutedAdSounds = options.getBoolean(key)
            "debugMode" -> settings.debugMode = options.getBoolean(key)
        }
    }

    inner class Network(val name: String) {
        private val json = config.getJSONObject("networks").getJSONObject(name)
        /**
         * Created by reflection through the no-argument constructor; a class that cannot be found
         * throws ClassNotFoundException.
         */
        val provider = Class.forName(PROVIDERS.getValue(name)).getDeclaredConstructor().newInstance() as MediationProvider
        /**
         * The network's "settings" object becomes a string map, which is empty when the object is
         * absent; in demo mode every lookup answers its demo value instead.
         */
        val info = MediationInfo(json.optJSONObject("settings")?.let { s -> s.keys().asSequence().associateWith { s.getString(it) } } ?: emptyMap(), demo)
        /**
         * Init states and provider log lines print as "name: event message".
         */
        val wrapper = MediationWrapper(settings, demo) { event, message -> println("$name: $event $message") }

        /** Prepares and inits the provider and waits for its result: false when it failed. */
        fun init(): Boolean {
            provider.prepareSettings(info, wrapper)
            // Printed after prepareSettings, so the loading mode shown is the one prepareSettings
            // left in info. Reading versionAndVerify throws when the SDK is missing, and that
            // exception leaves runAll.
            println("$name: SDK ${provider.versionAndVerify}, adapter needs ${provider.requiredVersion}, loading mode ${info.loadingModeDefault}")
            provider.initMain(wrapper)
            await { wrapper.state != MediationWrapper.State.PENDING }
            // DELAYED counts as success. So does a state still PENDING when the 2-second wait runs
            // out, because await's answer is not checked.
            return wrapper.state != MediationWrapper.State.FAILED
        }

        fun ad(format: String) = Ad(name, format, when (format) {
            "banner" -> provider.initBanner(info).apply {
                // size must be set before any load, since the banner agent's size is lateinit.
                // bannerSize is read as [width, height]; without it the size is 320x50.
                size = json.optJSONArray("bannerSize")?.let { AdSize(it.getInt(0), it.getInt(1)) } ?: AdSize(320, 50)
            }
            "interstitial" -> provider.initInterstitial(info)
            else -> provider.initRewarded(info)
        })
    }

    inner class Ad(private val network: String, private val format: String, val agent: MediationAgent) {
        /** The agent's events, in order. */
        val events: MutableList<String> = Collections.synchronizedList(ArrayList())

        /**
         * Volatile so that await, polling on the calling thread, sees an event written on another
         * thread; load and show reset it to null before each step.
         */
        @Volatile
        var lastEvent: String? = null

        /**
         * Both are set before any request, so the lateinit adSettings is ready and no early event
         * is lost. events is synchronized because report may run on the CASHandler worker or the
         * main thread while the calling thread reads the list.
         */
        init {
            agent.adSettings = settings
            agent.eventListener = { event, detail -> report(event, detail) }
        }

        private fun report(event: String, detail: String) {
            // trim drops the trailing space when the detail is empty, as for "loaded".
            println("$network $format: $event $detail".trim())
            events.add(event)
            lastEvent = event
        }

        /** Asks on the core's worker thread, and again at once after a failure with a retry delay of 0. */
        fun load(): Boolean {
            // A failure with retry delay 0 asks again at once. A delay of 10 (the default) or -1
            // (wrong size) stops the loop, and load returns false.
            do {
                lastEvent = null
                // requestAd runs on the worker; an exception it throws is reported as a "failed"
                // event instead of being lost on that thread.
                CASHandler.post { runCatching { agent.requestAd() }.onFailure { report("failed", it.toString()) } }
                // When no loaded or failed event arrives within 2 seconds, "no answer" is
                // recorded; that ends the loop and makes load return false.
                if (!await { lastEvent == "loaded" || lastEvent == "failed" }) report("no answer", "")
            } while (lastEvent == "failed" && agent.retryDelay == 0f)
            return lastEvent == "loaded"
        }

        /** A banner is put on the screen; a fullscreen ad runs until it is closed or fails. */
        fun show() {
            lastEvent = null
            // The view is added only when it has no parent, since adding a view that already has
            // one throws IllegalStateException.
            if (agent is MediationBannerAgent) agent.getView()?.takeIf { it.parent == null }?.let {
                activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            runCatching { agent.showAd() }.onFailure { report("show failed", it.toString()) }
            // A banner returns at once; a fullscreen ad waits up to 2 seconds, and the outcome of
            // that wait is not checked.
            if (agent !is MediationBannerAgent) await { lastEvent == "closed" || lastEvent == "show failed" }
        }

        /** A tap on the ad view, the innermost one in its container. */
        fun click() {
            var view = (agent as MediationBannerAgent).getView()
            // Descends through each group's first child, such as container, then inner layout,
            // then ad view, down to a view with no children, and clicks that view.
            while (view is ViewGroup && view.childCount > 0) view = view.getChildAt(0)
            view?.performClick()
            idle()
        }
    }
}

/**
 * Runs the tasks now due on Robolectric's main looper, so main-thread callbacks happen on the
 * calling thread.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread's work until [done], for 2 seconds at most. */
fun await(done: () -> Boolean): Boolean {
    // done is checked right after each idle, so work posted to the main thread counts. The
    // deadline is checked after that, so a condition met on the last pass still returns true. Each
    // pass pauses 5 ms.
    val end = System.currentTimeMillis() + 2000
    while (true) {
        idle()
        if (done()) return true
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(5)
    }
}
