/*
 * Completes a purchase after the checkout reports success. With a fresh token it sends the
 * payment's order id, payment id and signature to updateOrder, under the backend order id that
 * InitiatePaymentListener saved in activity.orderId. Only a successful, valid reply switches the
 * activity to its play options. Other replies and network failures are recorded in Crashlytics and
 * leave the screen unchanged.
 */
package com.daldezo

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.razorpay.PaymentData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tc.interactkit.model.Order
import tc.interactkit.service.ApiService

/**
 * Reports a completed payment to the backend against the activity's order; a valid answer means the
 * film is now subscribed, so the play options are shown.
 */
class PaymentSuccessListener(
    private val activity: DetailsActivity,
    private val paymentData: PaymentData
) : OnCompleteListener<GetTokenResult> {

    override fun onComplete(task: Task<GetTokenResult>) {
        // Without a token the payment is not reported; tokenOrRecord has recorded why.
        val token = task.tokenOrRecord() ?: return
        val order = Order(
            orderId = paymentData.orderId ?: "",
            paymentId = paymentData.paymentId ?: "",
            signature = paymentData.signature ?: ""
        )
        // activity.orderId must already hold the backend order id set when the checkout opened.
        // The payment fields travel in the body and default to empty strings when the checkout
        // left them null.
        ApiService.create("https://api.videoportal.example:5050/v1.0/").updateOrder("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", token, activity.orderId, order)
            .enqueue(object : Callback<tc.interactkit.model.Response<Order>> {
                override fun onResponse(call: Call<tc.interactkit.model.Response<Order>>, response: Response<tc.interactkit.model.Response<Order>>) {
                    if (response.isSuccessful && response.body()?.valid == true) {
                        activity.showPlayOptions()
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable("Order not updated: ${response.code()}"))
                    }
                }

                override fun onFailure(call: Call<tc.interactkit.model.Response<Order>>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }
}
