// Stand-in for the SuperAwesome SDK, which no registry here serves: only the members the adapter
// calls. Each call is logged (tag "SuperAwesome"); events are posted to the main thread. A loaded
// ad is available until it is played.
package tv.superawesome.sdk.publisher

import android.app.Application
import android.content.Context
import android.graphics.Color
import android.view.View
import sdkstubs.StubCalls
import tv.superawesome.sdk.BuildConfig
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "SuperAwesome"

enum class SAEvent {
    adLoaded, adEmpty, adFailedToLoad, adAlreadyLoaded, adShown, adFailedToShow, adClicked, adEnded, adClosed
}

interface SAInterface {
    fun onEvent(placementId: Int, event: SAEvent?)
}

object AwesomeAds {
    fun init(application: Application, loggingEnabled: Boolean) = StubCalls.log(TAG, "init", loggingEnabled)
}

object SAVersion {
    fun getSDKVersion(pluginName: String?) = BuildConfig.VERSION_NAME
}

/** The fullscreen formats: one listener for all placements of the format. */
abstract class SAFullscreenAd internal constructor(private val name: String, private val isVideo: Boolean) {
    private var listener: SAInterface? = null
    private val available = ConcurrentHashMap.newKeySet<Int>()

    fun setListener(listener: SAInterface) {
        StubCalls.log(TAG, "$name.setListener")
        this.listener = listener
    }

    fun enableTestMode() = StubCalls.log(TAG, "$name.enableTestMode")

    /**
     * Unlike the SDK, which fetches the ad and can send adEmpty or adFailedToLoad, this load
     * always succeeds and sends adLoaded.
     */
    fun load(placementId: Int, context: Context) {
        StubCalls.log(TAG, "$name.load", placementId)
        StubCalls.post {
            available.add(placementId)
            listener?.onEvent(placementId, SAEvent.adLoaded)
        }
    }

    fun hasAdAvailable(placementId: Int) = placementId in available

    /**
     * Unlike the SDK, no ad screen is opened here: only the events are posted, one after another.
     */
    fun play(placementId: Int, context: Context) {
        StubCalls.log(TAG, "$name.play", placementId)
        if (!available.remove(placementId)) return send(placementId, SAEvent.adFailedToShow)
        send(placementId, SAEvent.adShown)
        if (isVideo) send(placementId, SAEvent.adEnded)
        send(placementId, SAEvent.adClosed)
    }

    private fun send(placementId: Int, event: SAEvent) = StubCalls.post { listener?.onEvent(placementId, event) }
}

object SAInterstitialAd : SAFullscreenAd("SAInterstitialAd", false)

object SAVideoAd : SAFullscreenAd("SAVideoAd", true) {
    fun setCloseButton(shown: Boolean) = StubCalls.log(TAG, "SAVideoAd.setCloseButton", shown)
}

/** A banner: a click on it sends adClicked. */
class SABannerAd(context: Context) : View(context) {
    private var listener: SAInterface? = null
    private var placementId = 0
    private var loaded = false

    init {
        setOnClickListener { listener?.onEvent(placementId, SAEvent.adClicked) }
    }

    fun setListener(listener: SAInterface) {
        StubCalls.log(TAG, "SABannerAd.setListener")
        this.listener = listener
    }

    fun setTestMode(testMode: Boolean) = StubCalls.log(TAG, "SABannerAd.setTestMode", testMode)

    fun setColorTransparent() = setBackgroundColor(Color.TRANSPARENT)

    fun load(placementId: Int) {
        StubCalls.log(TAG, "SABannerAd.load", placementId)
        this.placementId = placementId
        StubCalls.post {
            loaded = true
            listener?.onEvent(placementId, SAEvent.adLoaded)
        }
    }

    fun hasAdAvailable() = loaded

    /**
     * Only the adShown or adFailedToShow event is posted; unlike the SDK, no ad content is drawn
     * in the view.
     */
    fun play(context: Context) {
        StubCalls.log(TAG, "SABannerAd.play", placementId)
        StubCalls.post { listener?.onEvent(placementId, if (loaded) SAEvent.adShown else SAEvent.adFailedToShow) }
    }

    fun close() {
        StubCalls.log(TAG, "SABannerAd.close", placementId)
        loaded = false
    }
}
