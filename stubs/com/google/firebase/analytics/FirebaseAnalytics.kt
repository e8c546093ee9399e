// Stand-in for Firebase Analytics: writes what it is given to the Android log and keeps the
// logged events in `events` for tests to read.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    class Event(val name: String, val params: Bundle?)

    fun logEvent(name: String, params: Bundle?) {
        /**
         * Kept in memory only, whereas Firebase Analytics would upload it.
         */
        events.add(Event(name, params?.let { Bundle(it) }))
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()
        @JvmField val events: MutableList<Event> = CopyOnWriteArrayList()
        @JvmStatic fun getInstance(context: Context) = instance
    }
}
