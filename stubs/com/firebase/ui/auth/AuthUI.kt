// Stand-in for FirebaseUI Auth (sign-in service): the sign-in Intent carries action SIGN_IN and
// extras "providers" (provider ids), "country_iso", "logo", "theme"; signOut signs FirebaseAuth out.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {
    class IdpConfig(val providerId: String, val defaultCountryIso: String?) {
        open class Builder(private val providerId: String) {
            protected var countryIso: String? = null
            fun build() = IdpConfig(providerId, countryIso)
        }

        class EmailBuilder : Builder("password")
        class FacebookBuilder : Builder("facebook.com")
        class GoogleBuilder : Builder("google.com")
        class PhoneBuilder : Builder("phone") {
            fun setDefaultCountryIso(iso: String) = apply { countryIso = iso }
        }
    }

    class SignInIntentBuilder internal constructor() {
        private val intent = Intent(SIGN_IN)

        fun setAvailableProviders(providers: List<IdpConfig>) = apply {
            intent.putStringArrayListExtra("providers", ArrayList(providers.map { it.providerId }))
            providers.firstNotNullOfOrNull { it.defaultCountryIso }?.let { intent.putExtra("country_iso", it) }
        }

        fun setLogo(logo: Int) = apply { intent.putExtra("logo", logo) }

        fun setTheme(theme: Int) = apply { intent.putExtra("theme", theme) }

        fun build() = Intent(intent)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /**
     * Signs out at once and returns an already-completed task. FirebaseUI's signOut also signs out
     * of the identity providers and completes later.
     */
    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    companion object {
        const val SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        private val instance = AuthUI()
        @JvmStatic fun getInstance() = instance
    }
}
