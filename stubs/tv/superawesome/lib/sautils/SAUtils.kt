// Stand-in for the SuperAwesome SDK's utilities, which no registry here serves.
package tv.superawesome.lib.sautils

object SAUtils {
    fun randomNumberBetween(min: Int, max: Int) = (min..max).random()
}
