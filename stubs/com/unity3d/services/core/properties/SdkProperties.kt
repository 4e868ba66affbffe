// Stand-in for the Unity Ads SDK's properties, which no registry here serves.
package com.unity3d.services.core.properties

object SdkProperties {
    fun getVersionName() = "3.4.8"
}
