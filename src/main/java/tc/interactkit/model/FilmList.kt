/*
 * Groups films under one genre with a sort order and refresh flag.
 */
package tc.interactkit.model

data class FilmList(
    var genre: String = "",
    var displayOrder: Int = 0,
    var shouldRefresh: Boolean = false,
    var movies: Array<Film> = arrayOf()
)
