// Stand-in for the InMobi SDK, which no registry here serves: only the members the adapter calls.
// Each call is logged (tag "InMobi"); callbacks are posted to the main thread.
package com.inmobi.sdk

import android.content.Context
import org.json.JSONObject
import sdkstubs.StubCalls

private const val TAG = "InMobi"

object InMobiSdk {
    enum class AgeGroup { BELOW_18 }

    enum class Education { HIGH_SCHOOL_OR_LESS }

    enum class LogLevel { NONE, DEBUG }

    fun getVersion() = "9.0.9"

    fun init(context: Context, accountId: String, consent: JSONObject?, listener: SdkInitializationListener) {
        StubCalls.log(TAG, "init", accountId, consent)
        // Completion always gets a null error here for any account ID; the InMobi SDK reports
        // errors for invalid IDs.
        StubCalls.post { listener.onInitializationComplete(null) }
    }

    fun updateGDPRConsent(consent: JSONObject?) = StubCalls.log(TAG, "updateGDPRConsent", consent)

    fun setApplicationMuted(muted: Boolean) = StubCalls.log(TAG, "setApplicationMuted", muted)

    fun setAgeGroup(group: AgeGroup) = StubCalls.log(TAG, "setAgeGroup", group)

    fun setEducation(education: Education) = StubCalls.log(TAG, "setEducation", education)

    fun setLogLevel(level: LogLevel) = StubCalls.log(TAG, "setLogLevel", level)
}

interface SdkInitializationListener {
    fun onInitializationComplete(error: Error?)
}
