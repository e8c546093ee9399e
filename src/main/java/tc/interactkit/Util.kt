/*
 * Provides helpers that pick one thumbnail from an array and copy a Film into a new Video. It also
 * keeps the user id, device id and registration flag as process-wide mutable state in this
 * singleton, each read and written through its own getter and setter.
 */
package tc.interactkit

import kotlin.random.Random
import tc.interactkit.model.Film
import tc.interactkit.model.Video

object Util {

    /**
     * With two or more entries a random one is returned, with exactly one that entry is returned,
     * and with none the initial value is returned.
     */
    fun getThumbnail(thumbnail:Array<String>): String {

        var str = ""

        if (thumbnail.size > 1) {
            // More than one thumbnail, generate a random index
            val ran: Int = Random.nextInt(0, thumbnail.size)
            str = thumbnail[ran]
        } else if (thumbnail.size == 1) {
            // Only one thumbnail, use the first one
            str = thumbnail[0]
        }

        return str
    }


    fun getVideoObject(source: Film): Video {
        val ob = Video()
        ob.episodeid = source.episodeid
        ob.filmid = source.filmid
        ob.title = source.title
        // The position is set to 0 rather than taken from the source.
        ob.position = 0
        ob.description = source.description
        ob.crisp = source.crisp
        // The Video's thumbnail comes from the Film's episode thumbnail field.
        ob.thumbnail = source.episodethumbnail
        ob.videoUrl = source.videoUrl
        return ob
    }

    /**
     * These values live only in this object's memory, and they keep their defaults until a setter
     * runs.
     */
    private var userId = ""
    private var deviceId = ""
    private var deviceRegistered = false

    fun getUserId(): String {
        return userId
    }

    fun setUserId(id: String) {
        userId = id
    }

    fun getDeviceId(): String {
        return deviceId
    }

    fun setDeviceId(id: String) {
        deviceId = id
    }

    fun isDeviceRegistered(): Boolean {
        return deviceRegistered
    }

    fun setDeviceRegistered(registered: Boolean) {
        deviceRegistered = registered
    }
}
