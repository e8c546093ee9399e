/*
 * Holds compile-time constants for the package: key strings, link bases and numeric settings that
 * callers read directly by name.
 */
package tc.interactkit

object Const {

    const val SHARED_ELEMENT_NAME = "Film"
    /**
     * Each const is inlined where it is used, so changing a value only takes effect in code that
     * is recompiled.
     */
    const val UPDATE_PERIOD_MS  = 16

    const val Rounded_Radius  = 22


    const val COMPLETE_THRESHOLD  = 180
    const val HOST_LINK  = "https://videohost.example/"
    const val LINK_TO_CREATE  = "https://links.example/movies"


    const val SelectedVideo  = "SelectedVideo"
    const val SelectedHTML  = "SelectedHTML"

    const val SERIES  = "Series"
    const val IOS_NAMESPACE  = "com.example.videoapp"

}
