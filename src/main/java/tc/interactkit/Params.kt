/*
 * Defines the parameter key strings for channel, film, episode, time, error, user and device
 * fields as compile-time constants, so every caller uses identical keys.
 */
package tc.interactkit

object Params {
    const val CHANNEL = "channel"
    const val FILM_ID = "film_id"
    const val TITLE = "title"
    const val EPISODE_ID = "episode_id"
    const val CURRENTTIME = "current_time"
    const val ERROR_CODE = "error_code"
    const val USER_ID = "user_id"
    const val DEVICE_ID = "device_id"
    const val DEVICE_REGISTERED = "device_registered"

}
