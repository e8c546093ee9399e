/*
 * Holds one order as a mutable, serializable record with a default for every field.
 */
package tc.interactkit.model

import java.io.Serializable

/**
 * Defaults allow a no-argument constructor, and equality covers all twelve properties.
 */
data class Order(
        var id:String = "",
        var refId:String = "",
        var orderId:String = "",
        var currency:String = "",
        var subscriptionid:Int = 0,
        var amount:Long = 0,
        var status:Boolean = false,
        var paymentId:String = "",
        var signature:String = "",
        var name:String = "",
        var email:String = "",
        var contact:String = ""       
    ):Serializable
