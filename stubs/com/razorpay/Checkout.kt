// Stand-in for Razorpay's checkout (billing). open() answers the activity on the main looper:
// unpaid (onPaymentError) unless a test set Checkout.payNext, which one open() consumes. A payment
// gets a new paymentId, orderId from options "order_id", signature = hex HMAC-SHA256 of
// "orderId|paymentId" keyed with the key id. Checkout.lastOptions keeps the last options opened.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class Checkout {
    private var keyId = ""

    fun setKeyID(key: String) {
        keyId = key
    }

    fun open(activity: Activity, options: JSONObject) {
        lastOptions = options
        val paid = payNext
        payNext = false
        val orderId = options.optString("order_id", null)
        val prefill = options.optJSONObject("prefill")
        val email = prefill?.optString("email", null)
        val contact = prefill?.optString("contact", null)
        val listener = activity as PaymentResultWithDataListener
        Handler(Looper.getMainLooper()).post {
            if (paid) {
                val paymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").take(14)
                val mac = Mac.getInstance("HmacSHA256")
                // Keyed with the key id; Razorpay signs with the key secret.
                mac.init(SecretKeySpec(keyId.toByteArray(), "HmacSHA256"))
                val signature = mac.doFinal("$orderId|$paymentId".toByteArray())
                    .joinToString("") { "%02x".format(it) }
                listener.onPaymentSuccess(paymentId, PaymentData(orderId, paymentId, signature, email, contact))
            } else {
                listener.onPaymentError(PAYMENT_CANCELED, "Payment processing cancelled by user",
                    PaymentData(orderId, null, null, email, contact))
            }
        }
    }

    companion object {
        const val PAYMENT_CANCELED = 0
        @Volatile @JvmField var payNext = false
        @Volatile @JvmField var lastOptions: JSONObject? = null

        /**
         * Does nothing here; Razorpay's preload fetches checkout assets early.
         */
        @JvmStatic fun preload(context: Context) {}
    }
}

class PaymentData(
    val orderId: String?,
    val paymentId: String?,
    val signature: String?,
    val userEmail: String?,
    val userContact: String?
)

interface PaymentResultWithDataListener {
    fun onPaymentSuccess(razorpayPaymentId: String?, paymentData: PaymentData?)
    fun onPaymentError(code: Int, response: String?, paymentData: PaymentData?)
}
