/*
 * Gives playback, screen and ad event names as compile-time string constants, so code that sends
 * an event and code that matches it share one value.
 */
package tc.interactkit

object Events {
    const val Forward = "forward_video"
    const val Rewind = "rewind_vido"
    const val Play = "play_video"
    const val Pause = "pause_video"
    const val Stop = "stop_video"
    const val Resume = "resume_video"
    const val Completion = "completion"


    const val Refresh = "Refresh"
    const val ViewShorts = "view_shorts"
    const val ViewDetails = "view_details"

    const val AdError = "ad_error"
    const val AdShown = "ad_shown"
}
