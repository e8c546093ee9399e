/*
 * Serializable, mutable record tying a film and episode to a position, user and channel. Every
 * field has a default, so it can be built with no arguments.
 */
package tc.interactkit.model

import java.io.Serializable

data class Activity(var instanceid:String = "" , var title:String = "" , var filmid: String = "", var episodeid: String = "", var position:Long=0, var userid:String = "", var channel: String = "") : Serializable {
}
