/*
 * The host calls these in order: the no-argument constructor, then prepareSettings with the
 * network's info and wrapper, then initMain, then one init method per ad format, each returning a
 * new agent.
 */
package com.cleversolutions.ads.mediation

/** One ad network's adapter. The host creates it from its class name. */
interface MediationProvider {
    /** True when the network is to be initialized before the others. */
    val isEarlyInit: Boolean

    /** The network SDK's version; reading it fails when the SDK is missing. */
    val versionAndVerify: String

    /** The oldest SDK version the adapter works with. */
    val requiredVersion: String

    fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper)

    fun initMain(wrapper: MediationWrapper)

    fun initBanner(info: MediationInfo): MediationBannerAgent

    fun initInterstitial(info: MediationInfo): MediationAgent

    fun initRewarded(info: MediationInfo): MediationAgent
}
