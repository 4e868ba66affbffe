/*
 * Agents change their state only through the on* event methods, which their network's callbacks
 * call; each of these also passes one event name to eventListener through report. requestAd clears
 * the cached ad and the last error, and a shown ad is no longer cached. A failure sets the retry
 * delay that the host reads to decide whether to ask again. The fields are volatile because events
 * and the host's polling may run on different threads.
 */
package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.basement.CASHandler
import java.util.concurrent.Callable

/**
 * Base of every ad agent. The agent keeps its state from the events its network reports (a loaded
 * ad not yet shown is cached; a failure keeps its message and retry delay; the eCPM) and hands
 * each event to the listener that the host sets.
 */
abstract class MediationAgent {
    /** Gets each event's name and its detail: a message, a retry delay or an eCPM. */
    var eventListener: ((event: String, detail: String) -> Unit)? = null
    /**
     * Set by the host before any request; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adSettings: AdsSettings

    @Volatile
    internal var cached = false

    @Volatile
    var lastError: String? = null
        private set

    /** Seconds before the host asks again after the last failure; -1 means not again. */
    @Volatile
    var retryDelay = 0f
        private set

    @Volatile
    var cpm = 0.0
        internal set

    abstract fun getVersionInfo(): String

    /** Starts a new request: the cached ad and the last failure count no longer. */
    open fun requestAd() {
        cached = false
        lastError = null
    }

    /** A banner is shown by the host; the other formats report it from their network. */
    open fun showAd() = onAdShown()

    open fun isAdCached() = cached

    open fun isAdReady() = isAdCached()

    open fun isAdReadyMainThread() = isAdCached()

    /**
     * Waits up to 5 seconds for the main thread's answer. A timeout, which awaitMain answers with
     * null, counts as not ready.
     */
    fun checkAdReadyMainThread() = CASHandler.awaitMain(5, Callable { isAdReadyMainThread() }) ?: false

    open fun disposeAd() {
        cached = false
    }

    /** Runs [onDestroyMainThread] on the main thread for a target that is there. */
    fun destroyMainThread(target: Any?) {
        // Posted with no delay even from the main thread, so it runs on a later pass of the loop,
        // not inside this call.
        if (target != null) CASHandler.main(0) { onDestroyMainThread(target) }
    }

    /** A view is taken off the screen before its network destroys it. */
    open fun onDestroyMainThread(target: Any) {
        if (target is View) (target.parent as? ViewGroup)?.removeView(target)
    }

    fun onAdLoaded() {
        cached = true
        lastError = null
        report("loaded", "")
    }

    /**
     * A failure that gives no delay waits DEFAULT_RETRY_DELAY, so "No Fill" reports "No Fill,
     * retry in 10.0 s".
     */
    fun onAdFailedToLoad(message: String?, retryDelay: Float = DEFAULT_RETRY_DELAY) {
        cached = false
        lastError = message
        this.retryDelay = retryDelay
        report("failed", "$message, retry in $retryDelay s")
    }

    fun onAdShown() {
        cached = false
        report("shown", "")
    }

    fun onAdClicked() = report("clicked", "")

    fun onAdCompleted() = report("completed", "")

    fun onAdClosed() = report("closed", "")

    fun showFailed(message: String, code: Long) = report("show failed", "$message, code $code")

    fun onEcpmChanged(cpm: Double) {
        this.cpm = cpm
        report("eCPM", cpm.toString())
    }

    fun log(message: String) = report("log", message)

    /**
     * Without a listener the event is dropped, but the state set by the caller is kept.
     */
    protected fun report(event: String, detail: String) {
        eventListener?.invoke(event, detail)
    }

    companion object {
        /** The retry delay of a failure that names none. */
        const val DEFAULT_RETRY_DELAY = 10f
    }
}
