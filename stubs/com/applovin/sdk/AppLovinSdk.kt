// Stand-in for the AppLovin SDK, which no registry here serves: only the members the adapter
// calls. Each call is logged (tag "AppLovin"); callbacks are posted to the main thread.
package com.applovin.sdk

import android.content.Context
import sdkstubs.StubCalls

private const val TAG = "AppLovin"

class AppLovinSdk private constructor(val settings: AppLovinSdkSettings) {
    interface SdkInitializationListener {
        fun onSdkInitialized(config: AppLovinSdkConfiguration?)
    }

    val adService = AppLovinAdService()

    fun initializeSdk(listener: SdkInitializationListener) {
        StubCalls.log(TAG, "initializeSdk")
        StubCalls.post { listener.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        const val VERSION = "9.14.1"

        fun getInstance(key: String, settings: AppLovinSdkSettings, context: Context): AppLovinSdk {
            StubCalls.log(TAG, "getInstance", key)
            // A new instance is made on every call here, whereas the AppLovin SDK hands back the
            // same instance for the same key.
            return AppLovinSdk(settings)
        }
    }
}

class AppLovinSdkConfiguration

class AppLovinSdkSettings {
    var isMuted = false
        set(value) {
            StubCalls.log(TAG, "setMuted", value)
            field = value
        }

    var testDeviceAdvertisingIds: List<String> = emptyList()
        set(value) {
            StubCalls.log(TAG, "setTestDeviceAdvertisingIds", value)
            field = value
        }

    fun setVerboseLogging(enabled: Boolean) = StubCalls.log(TAG, "setVerboseLogging", enabled)
}

object AppLovinPrivacySettings {
    fun setHasUserConsent(consent: Boolean, context: Context) = StubCalls.log(TAG, "setHasUserConsent", consent)

    fun setDoNotSell(doNotSell: Boolean, context: Context) = StubCalls.log(TAG, "setDoNotSell", doNotSell)

    fun setIsAgeRestrictedUser(restricted: Boolean, context: Context) =
        StubCalls.log(TAG, "setIsAgeRestrictedUser", restricted)
}

enum class AppLovinAdSize { BANNER, LEADER, INTERSTITIAL }

data class AppLovinAd(val size: AppLovinAdSize?, val zoneId: String?)

class AppLovinAdService internal constructor() {
    fun loadNextAd(size: AppLovinAdSize, listener: AppLovinAdLoadListener) {
        StubCalls.log(TAG, "loadNextAd", size)
        // Every load here receives an ad and failedToReceiveAd is never called, unlike the
        // AppLovin SDK on no fill.
        StubCalls.post { listener.adReceived(AppLovinAd(size, null)) }
    }

    fun loadNextAdForZoneId(zoneId: String, listener: AppLovinAdLoadListener) {
        StubCalls.log(TAG, "loadNextAdForZoneId", zoneId)
        StubCalls.post { listener.adReceived(AppLovinAd(null, zoneId)) }
    }
}

interface AppLovinAdLoadListener {
    fun adReceived(appLovinAd: AppLovinAd?)

    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdClickListener {
    fun adClicked(appLovinAd: AppLovinAd?)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(appLovinAd: AppLovinAd?)

    fun adHidden(appLovinAd: AppLovinAd?)
}

interface AppLovinAdVideoPlaybackListener {
    fun videoPlaybackBegan(appLovinAd: AppLovinAd?)

    fun videoPlaybackEnded(appLovinAd: AppLovinAd?, percentViewed: Double, watchedFullVideo: Boolean)
}
