/*
 * Serializable, mutable record linking a device id and code to a user id and a message.
 */
package tc.interactkit.model

import java.io.Serializable

data class Device(var id:String = "" , var Code:String = "" , var userid : String = "", var message:String= "") : Serializable {

}
