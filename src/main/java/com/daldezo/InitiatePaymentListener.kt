/*
 * Starts a purchase once a user token arrives. The token, the user's name, email and phone, and
 * the activity's subscriptionId go to the backend's createOrder call. A valid answer opens the
 * payment checkout, prefilled from the order the backend returns. The backend order id is stored
 * on the activity before the checkout opens, so the later payment update can refer to it. Every
 * failure along the way is only recorded in Crashlytics and leaves the screen as it is: a missing
 * token, a refused order or a checkout error. tokenOrRecord is shared with PaymentSuccessListener
 * for the token step.
 */
package com.daldezo

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.razorpay.Checkout
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tc.interactkit.BuildConfig
import tc.interactkit.Util
import tc.interactkit.model.Order
import tc.interactkit.model.SimpleResponse
import tc.interactkit.service.ApiService

/**
 * Creates an order for the activity's subscription on the backend and opens the checkout for it. The
 * checkout reports back to the activity, which is its PaymentResultWithDataListener.
 */
class InitiatePaymentListener(
    private val activity: DetailsActivity,
    private val user: FirebaseUser
) : OnCompleteListener<GetTokenResult> {

    override fun onComplete(task: Task<GetTokenResult>) {
        // A failed or empty token task ends the purchase here; tokenOrRecord has already recorded
        // the cause.
        val token = task.tokenOrRecord() ?: return
        // Missing profile fields are sent as empty strings, so the order never carries nulls; the
        // checkout prefill later uses the order the backend returns, not these values.
        val order = Order(
            subscriptionid = activity.subscriptionId,
            name = user.displayName ?: "",
            email = user.email ?: "",
            contact = user.phoneNumber ?: ""
        )
        ApiService.create("https://api.videoportal.example:5050/v1.0/").createOrder("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", token, Util.getDeviceId(), order)
            .enqueue(object : Callback<SimpleResponse<Order>> {
                override fun onResponse(call: Call<SimpleResponse<Order>>, response: Response<SimpleResponse<Order>>) {
                    val body = response.body()
                    // The order is used only when the HTTP call succeeded, a body was parsed and
                    // the backend marked it valid. Any other answer is recorded with its HTTP
                    // status, for example "Order not created: 500".
                    if (response.isSuccessful && body != null && body.valid) {
                        openCheckout(body.data)
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable("Order not created: ${response.code()}"))
                    }
                }

                override fun onFailure(call: Call<SimpleResponse<Order>>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    private fun openCheckout(order: Order) {
        // The backend's order id is kept for the update after payment; the checkout gets the
        // payment order id.
        activity.orderId = order.id
        // The key id is set on the checkout before any options are built or opened.
        val checkout = Checkout()
        checkout.setKeyID(BuildConfig.PAYMENT_KEY)
        // The catch takes any Exception from building the JSON options or opening the checkout and
        // records it, so the Retrofit callback does not throw.
        try {
            val prefill = JSONObject()
                .put("name", order.name)
                .put("email", order.email)
                .put("contact", order.contact)
            // order_id is the payment order id (orderId), distinct from the id stored on the
            // activity above. Amount and currency are passed exactly as the backend returned them,
            // with no conversion here.
            val options = JSONObject()
                .put("name", activity.getString(R.string.app_name))
                .put("order_id", order.orderId)
                .put("amount", order.amount)
                .put("currency", order.currency)
                .put("prefill", prefill)
            checkout.open(activity, options)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}

/** The task's token, or null after recording why there is none. */
internal fun Task<GetTokenResult>.tokenOrRecord(): String? {
    // A token counts only when the task succeeded and its result holds a non-null token. Otherwise
    // the task's exception is recorded, or a plain "No token" throwable when the task has none.
    val token = if (isSuccessful) result?.token else null
    if (token == null) FirebaseCrashlytics.getInstance().recordException(exception ?: Throwable("No token"))
    return token
}
