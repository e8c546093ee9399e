// Stand-in for Firebase Auth: nobody is signed in until signIn(user) is called (by a test or the
// sign-in stand-in's caller). A user's ID token is its uid, which the backend stand-in reads back.
// The token comes back on the main looper, as a refresh does, and fails for a user signed out by then.
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signIn(user: FirebaseUser) {
        currentUser = user
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}

class FirebaseUser(
    val uid: String,
    val displayName: String? = null,
    val email: String? = null,
    val phoneNumber: String? = null,
    val photoUrl: Uri? = null
) {
    /**
     * forceRefresh is ignored, whereas Firebase Auth fetches a new token when it is true.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val source = TaskCompletionSource<GetTokenResult>()
        Handler(Looper.getMainLooper()).post {
            if (FirebaseAuth.getInstance().currentUser === this) source.setResult(GetTokenResult(uid))
            else source.setException(IllegalStateException("No user is signed in"))
        }
        return source.task
    }
}

class GetTokenResult(val token: String?)
