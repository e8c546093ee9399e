/*
 * Records every failure passed to this listener in Firebase Crashlytics as a non-fatal exception.
 */
package com.daldezo

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

object ShareFilmFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        FirebaseCrashlytics.getInstance().recordException(exception)
    }
}
