// Stand-in for the Unity Ads SDK, which no registry here serves: only the members the adapter
// calls. Each call is logged (tag "UnityAds"); callbacks are posted to the main thread. A loaded
// placement is ready until it is shown; a show plays it to its end.
package com.unity3d.ads

import android.app.Activity
import android.os.Build
import sdkstubs.StubCalls
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "UnityAds"

object UnityAds {
    enum class FinishState { ERROR, SKIPPED, COMPLETED }

    enum class UnityAdsError {
        NOT_INITIALIZED, INITIALIZE_FAILED, INIT_SANITY_CHECK_FAIL, INVALID_ARGUMENT, AD_BLOCKER_DETECTED, SHOW_ERROR
    }

    enum class PlacementState { READY, NO_FILL, DISABLED }

    private val listeners = CopyOnWriteArrayList<IUnityAdsListener>()
    private val ready = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var initialized = false

    fun isSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    fun isInitialized() = initialized

    fun initialize(activity: Activity, gameId: String, testMode: Boolean, enablePerPlacementLoad: Boolean) {
        StubCalls.log(TAG, "initialize", gameId, testMode, enablePerPlacementLoad)
        initialized = true
    }

    fun addListener(listener: IUnityAdsListener) {
        StubCalls.log(TAG, "addListener")
        listeners.add(listener)
    }

    fun setDebugMode(debug: Boolean) = StubCalls.log(TAG, "setDebugMode", debug)

    fun load(placementId: String) {
        StubCalls.log(TAG, "load", placementId)
        // Every load succeeds here and the placement becomes ready, whereas the Unity Ads SDK can
        // end a load with a NO_FILL or DISABLED placement state.
        StubCalls.post {
            ready.add(placementId)
            listeners.forEach { it.onUnityAdsReady(placementId) }
        }
    }

    fun isReady(placementId: String) = placementId in ready

    fun show(activity: Activity, placementId: String) {
        StubCalls.log(TAG, "show", placementId)
        if (!ready.remove(placementId)) return StubCalls.post {
            listeners.forEach { it.onUnityAdsError(UnityAdsError.SHOW_ERROR, "$placementId is not ready") }
        }
        StubCalls.post { listeners.forEach { it.onUnityAdsStart(placementId) } }
        StubCalls.post { listeners.forEach { it.onUnityAdsFinish(placementId, FinishState.COMPLETED) } }
    }
}

interface IUnityAdsListener {
    fun onUnityAdsReady(placementId: String?)

    fun onUnityAdsStart(placementId: String?)

    fun onUnityAdsFinish(placementId: String?, state: UnityAds.FinishState?)

    fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?)
}
