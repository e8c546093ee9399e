/*
 * Video holds one playable item's film and episode ids, text, rating, thumbnails, stream URL and
 * resume state, and is Serializable for Java serialization.
 */
package tc.interactkit.model

import java.io.Serializable

/**
 * Because thumbnail is an Array, the generated equals and hashCode compare it by reference, not by
 * contents.
 */
data class Video (
        var filmid:String = "",
        var episodeid:String = "",
        var title:String = "",
        var description:String = "",
        var crisp:String? = null,
        var duration:Int? = null,
        var position:Long? = null,
        var resume:Boolean = false,
        var rating:String? = null,
        var thumbnail:Array<String> = arrayOf(),
        var videoUrl:String = "",
        var isTrailer: Boolean = false

): Serializable
