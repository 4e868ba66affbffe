/*
 * Each network call builds a new Host whose config holds this class's network under its name, with
 * the given settings, banner size and top-level options. It returns that Host's Network and keeps
 * the Host in host for option changes. logs() reads the network's lines from Robolectric's log
 * store, using the network's name as the tag.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.example.Host
import com.cleversolutions.example.await
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.atomic.AtomicBoolean

/** Runs one network through the example host; the network's SDK stand-in logs under its name. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest(private val name: String) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    lateinit var host: Host

    fun network(settings: String, options: String = "", bannerSize: String = "[320, 50]"): Host.Network {
        // options is spliced in before "networks", so text that is not empty must end with a
        // comma.
        host = Host(JSONObject("""{$options "networks": {"$name": {"bannerSize": $bannerSize, "settings": {$settings}}}}"""), activity)
        return host.Network(name)
    }

    fun logs(): List<String> = ShadowLog.getLogsForTag(name).map { it.msg }

    /** Waits until the work posted to the core's worker thread so far is done. */
    fun drainWorker() {
        val done = AtomicBoolean()
        // The worker runs tasks in post order, so this marker completes only after everything
        // posted before it; after 2 seconds the wait gives up without reporting it.
        CASHandler.post { done.set(true) }
        await { done.get() }
    }
}
