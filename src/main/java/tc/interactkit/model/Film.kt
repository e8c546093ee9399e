/*
 * Mutable record of a title's text, image arrays and video links; every field has a default, so
 * Film() needs no arguments.
 */
package tc.interactkit.model

import java.io.Serializable

/**
 * Serializable lets instances travel through Java serialization; generated equals compares the
 * Array fields by reference, not contents.
 */
data class Film(
    var type: String = "",
    var filmid: String = "",
    var title: String = "",
    var description: String = "",
    var crisp: String? = null,
    var premium: Int = 1,
    var thumbnail: Array<String> = arrayOf(),
    var banner: Array<String> = arrayOf(),
    var trailerUrl: String = "",
    var videoUrl: String = "",
    var episodethumbnail: Array<String> = arrayOf(),
    var episodeid: String = "",
    var episodetitle: String = ""
): Serializable
