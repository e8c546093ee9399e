package com.daldezo

import android.app.AlertDialog
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tc.interactkit.Util
import tc.interactkit.model.SimpleResponse
import tc.interactkit.model.Subscription
import tc.interactkit.service.ApiService

/**
 * Runs with the signed-in user's fresh token: asks the backend whether this user may watch the film,
 * then shows the play options or the payment layout.
 */
class CheckSubscriptionListener(
    private val activity: DetailsActivity,
    private val filmid: String,
    private val dialog: AlertDialog
) : OnCompleteListener<GetTokenResult> {

    override fun onComplete(task: Task<GetTokenResult>) {
        // The dialog is dismissed before anything else, so it closes on every path, including the
        // early return without a token.
        dialog.dismiss()
        val token = if (task.isSuccessful) task.result?.token else null
        if (token == null) {
            // Without a token the subscription cannot be checked, so the film is offered for payment.
            activity.showPayment(filmid)
            return
        }
        ApiService.create("https://api.videoportal.example:5050/v1.0/").validateSubscription("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", token, Util.getDeviceId(), filmid)
            .enqueue(object : Callback<SimpleResponse<Subscription>> {
                override fun onResponse(call: Call<SimpleResponse<Subscription>>, response: Response<SimpleResponse<Subscription>>) {
                    // An error status, an empty body and valid false all lead to payment. Only an
                    // explicit valid true unlocks playback.
                    if (response.isSuccessful && response.body()?.valid == true) {
                        activity.showPlayOptions()
                    } else {
                        activity.showPayment(filmid)
                    }
                }

                // A failed call is recorded but still ends at the payment layout, so the screen
                // always reaches one of its two states.
                override fun onFailure(call: Call<SimpleResponse<Subscription>>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    activity.showPayment(filmid)
                }
            })
    }
}
