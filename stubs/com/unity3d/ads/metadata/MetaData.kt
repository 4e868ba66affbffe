// Stand-in for the Unity Ads SDK's MetaData, which no registry here serves: values set are logged
// (tag "UnityAds") when committed.
package com.unity3d.ads.metadata

import android.content.Context
import sdkstubs.StubCalls

class MetaData(context: Context) {
    private val values = LinkedHashMap<String, Any?>()

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    fun commit() = StubCalls.log("UnityAds", "MetaData.commit", values)
}
