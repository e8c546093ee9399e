/*
 * Serializable record pairing a subscription's filmid and amount with a failure flag and error
 * message, all defaulted.
 */
package tc.interactkit.model

import java.io.Serializable

data class Subscription(
        var id: Int = 0,
        var filmid: String = "",
        var amount:Long=0,
        var deviceFailed:Boolean=false,
        var errorMessage:String=""
    ):Serializable
