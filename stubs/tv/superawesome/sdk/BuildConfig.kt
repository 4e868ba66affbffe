// Stand-in for the SuperAwesome SDK's build constants, which no registry here serves.
package tv.superawesome.sdk

object BuildConfig {
    const val VERSION_NAME = "7.2.13"
}
