// Shared by the SDK stand-ins in stubs/ (AppLovin, InMobi, Unity Ads, SuperAwesome): they log each
// call they get and post their callbacks to the main thread, as the SDKs do. No network is used.
package sdkstubs

import android.os.Handler
import android.os.Looper
import android.util.Log

internal object StubCalls {
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Logs the call [name] with its arguments under the SDK's [tag]. */
    fun log(tag: String, name: String, vararg args: Any?) {
        Log.d(tag, "$name(${args.joinToString()})")
    }

    fun post(callback: () -> Unit) {
        main.post(callback)
    }
}
