// Stand-in for the Unity Ads SDK's extended listener, which no registry here serves.
package com.unity3d.ads.mediation

import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

interface IUnityAdsExtendedListener : IUnityAdsListener {
    fun onUnityAdsClick(placementId: String?)

    fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: UnityAds.PlacementState,
        newState: UnityAds.PlacementState
    )
}
