/*
 * Shows the current user's profile, checks their subscription with a backend, and handles sign-in,
 * sign-out and sharing an app link. onCreate reads the current Firebase user. If there is one, it
 * fills the views and starts a subscription check. If not, it launches the sign-in screen, and
 * onActivityResult later runs the same two steps or closes the activity. updateUI and closeProfile
 * both call setUserInfo, which pushes one user id to analytics and crash reporting. Every network
 * and auth step is asynchronous, so the views change in callbacks after onCreate has returned.
 */
package com.daldezo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.firebase.ui.auth.AuthUI
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase

import java.util.UUID

import retrofit2.Call

import tc.interactkit.Const
import tc.interactkit.OnItemClickListener
import tc.interactkit.Util
import tc.interactkit.model.Film
import tc.interactkit.model.Response
import tc.interactkit.model.SimpleResponse
import tc.interactkit.model.Subscription
import tc.interactkit.service.ApiService

class ProfileActivity : Activity() {

    /**
     * Set true only by updateUI, and set false only when onCreate finds no signed-in user.
     */
    private var loggedIn = false

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the sign-in screen's result;
         * results for other codes, such as 1000 from the film list, pass through untouched.
         */
        private const val RC_SIGN_IN = 123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val user = Firebase.auth.currentUser
        if (user != null) {
            // User is signed in
            updateUI(user)
            updateSubscription(user)
        } else {
            // User is signed out
            loggedIn = false
            // Nothing else in onCreate waits on sign-in; the outcome arrives later in
            // onActivityResult.
            createSignInIntent()
        }

        findViewById<ImageView>(R.id.back_button)
            .setOnClickListener { closeProfile() }

        findViewById<ExtendedFloatingActionButton>(R.id.sign_out)
            .setOnClickListener { signOut() }

        findViewById<MaterialCardView>(R.id.share_app)
                .setOnClickListener {
                    shareApp()
                }
    }

    private fun shareApp() {
        // The short link is built asynchronously, and the share chooser opens only from the
        // success listener, so nothing is shown if link creation fails.
        Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
            // The Dynamic Link URI that triggers the in-app content.
            link = Uri.parse(Const.LINK_TO_CREATE)
            domainUriPrefix = "https://share.example/"
            androidParameters { }
            iosParameters("YOUR_IOS_BUNDLE_ID") { }
        }.addOnSuccessListener {
            // Short link created; share it
            val shortLink: Uri? = it.shortLink
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // The generated short link is appended after a blank line to the fixed promotional
                // text.
                putExtra(Intent.EXTRA_TEXT,"DaldeZo exclusive app for short films, platform for creative film makers. \n\n${shortLink}")
                type = "text/plain"
            }
            val chooserIntent = Intent.createChooser(shareIntent, getString(R.string.app_name))
            startActivity(chooserIntent)
        }
    }

    /**
     * Forces a token refresh (true) before each check so the backend receives a current ID token,
     * sent together with a fixed key and the device id; if the refresh fails, no request is sent
     * and the views keep their layout defaults.
     */
    private fun updateSubscription(user: FirebaseUser) {
        // The token is refreshed before every subscription check; a failed refresh checks nothing.
        user.getIdToken(true).addOnCompleteListener { t ->
            if (t.isSuccessful) {
                // A successful refresh with a null token also skips the request.
                t.result!!.token?.let {
                    val apiService =
                        ApiService.create("https://api.example:5050/v1.0/")

                    apiService.validateSubscriptions("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", it, Util.getDeviceId())
                            .enqueue(object : retrofit2.Callback<Response<Film>> {

                                // A network or parsing failure is treated as not subscribed and is
                                // also recorded in Crashlytics.
                                override fun onFailure(call: Call<Response<Film>>, t: Throwable) {
                                    showUnSubscribed()
                                    FirebaseCrashlytics.getInstance().recordException(t)
                                }

                                override fun onResponse(call: Call<Response<Film>>, response: retrofit2.Response<Response<Film>>) {
                                    if (response.isSuccessful) {
                                        val films = response.body()?.data
                                            // A user counts as subscribed only when the body
                                            // carries a non-empty film array; for example, a
                                            // successful response whose data holds 0 films shows
                                            // the free state.
                                            if (films!=null && films.isNotEmpty()) {
                                                showSubscribed(films)
                                            } else {
                                                showUnSubscribed()
                                            }
                                    } else {
                                        showUnSubscribed()
                                    }
                                }
                            })
                }
            }
        }
    }

    /**
     * The subscription card stays visible in both states; only the film list and the account-type
     * label differ.
     */
    fun showUnSubscribed() {
        findViewById<RecyclerView>(R.id.rcFilmList).visibility = View.GONE
        findViewById<TextView>(R.id.txt_account_type).text = getString(R.string.account_type_free)
        findViewById<MaterialCardView>(R.id.layout_subscription).visibility = View.VISIBLE
    }

    fun showSubscribed(films: Array<Film>) {
        findViewById<RecyclerView>(R.id.rcFilmList).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txt_account_type).text = getString(R.string.account_type_subscribed)
        findViewById<MaterialCardView>(R.id.layout_subscription).visibility = View.VISIBLE

        // A fresh empty adapter replaces any previous one on each call, then receives the films
        // through addItems and a full refresh.
        val adapter = FilmListAdapter(java.util.ArrayList())
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, film: Film, position: Int) {
                val i = Intent(applicationContext, DetailsActivity::class.java)
                i.putExtra(Const.SelectedVideo, film)
                // Tapping a film opens its details with the film passed as an extra, and this
                // activity finishes straight away.
                startActivityForResult(i, 1000)
                finish()
            }
        })
        findViewById<RecyclerView>(R.id.rcFilmList).adapter = adapter
        adapter.addItems(films)
        adapter.notifyDataSetChanged()
    }

    private fun closeProfile() {
        // RESULT_OK is returned to the caller on every close, including cancelled sign-in and
        // sign-out, and the user id is refreshed before finishing.
        setResult(RESULT_OK)
        setUserInfo()
        finish()
    }

    private fun updateUI(user: FirebaseUser) {
        // Name, email and phone are each shown only when non-empty; otherwise the view is set to
        // GONE so the layout collapses.
        if (!TextUtils.isEmpty(user.displayName)) {
            findViewById<TextView>(R.id.user_name).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_name).text = user.displayName
        } else {
            findViewById<TextView>(R.id.user_name).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(user.email)) {
            findViewById<TextView>(R.id.user_email).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_email).text = user.email
        } else {
            findViewById<TextView>(R.id.user_email).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(user.phoneNumber)) {
            findViewById<TextView>(R.id.user_phone).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_phone).text = user.phoneNumber
        } else {
            findViewById<TextView>(R.id.user_phone).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.user_image).visibility = View.VISIBLE
        // A missing profile photo falls back to a bundled person icon, circle-cropped the same
        // way.
        if (user.photoUrl != null) {
            Glide.with(this)
                .load(user.photoUrl)
                .circleCrop()
                .into(findViewById<ImageView>(R.id.user_image))
        } else {
            Glide.with(this)
                .load(R.drawable.ic_person)
                .circleCrop()
                .into(findViewById<ImageView>(R.id.user_image))
        }

        loggedIn = true
        findViewById<ExtendedFloatingActionButton>(R.id.sign_out).visibility = View.VISIBLE

        setUserInfo()
    }

    /**
     * Picks the id for analytics and crash reports: the Firebase uid when signed in, otherwise an
     * anonymous random UUID kept in private preferences under "user_id", so a signed-out device
     * keeps the same id across launches.
     */
    private fun setUserInfo() {
        val user = Firebase.auth.currentUser
        if (user != null) {
            val userId = user.uid
            Util.setUserId(userId)
        } else {
            val prefs = getSharedPreferences("DaldeZo", Context.MODE_PRIVATE)
            var userId = prefs.getString("user_id", "")
            // Covers both a missing key, which yields the default empty string, and a stored blank
            // value; either case creates and saves a new UUID.
            if (userId.isNullOrBlank()){
                userId = UUID.randomUUID().toString()
                val editor = prefs.edit()
                editor.putString("user_id", userId)
                // commit writes synchronously, so the new id is saved before it is used below.
                editor.commit()
            }
            Util.setUserId(userId)
        }
        // Both services read the id back from Util, so they receive whichever of the two ids was
        // chosen above.
        FirebaseAnalytics.getInstance(this).setUserId(Util.getUserId())
        FirebaseCrashlytics.getInstance().setUserId(Util.getUserId())
    }

    private fun createSignInIntent() {
        // The sign-out button is hidden while no user is signed in; updateUI shows it again after
        // a successful sign-in.
        findViewById<ExtendedFloatingActionButton>(R.id.sign_out).visibility =
            View.GONE
        // Choose authentication providers
        val providers = arrayListOf(
            AuthUI.IdpConfig.EmailBuilder().build(),
            AuthUI.IdpConfig.PhoneBuilder().setDefaultCountryIso("IN").build(),
            AuthUI.IdpConfig.FacebookBuilder().build(),
            AuthUI.IdpConfig.GoogleBuilder().build()
        )

        // Create and launch sign-in intent
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setLogo(R.drawable.thumbnail)
                .setTheme(R.style.ProfileTheme)
                .build(),
            RC_SIGN_IN
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed sign-in, or an OK result with no current user, closes the profile
        // instead of leaving an empty screen.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    updateUI(user)
                    updateSubscription(user)
                } else {
                    closeProfile()
                }
            } else {
                closeProfile()
            }
        }
    }

    /**
     * Sends a token-authenticated logout to the backend and starts the local AuthUI sign-out
     * independently; the backend callbacks ignore the outcome, and neither step waits for the
     * other.
     */
    private fun signOut() {
        val user = FirebaseAuth.getInstance().currentUser
        if (user!=null) {
            user.getIdToken(true).addOnCompleteListener { t ->
                if (t.isSuccessful) {

                    t.result!!.token?.let {
                        val apiService =
                            ApiService.create("https://api.example:5050/v1.0/")
                        apiService.logout("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", it, Util.getDeviceId()).
                        enqueue(object : retrofit2.Callback<SimpleResponse<Subscription>> {
                            override fun onFailure(call: Call<SimpleResponse<Subscription>>, t: Throwable) {
                            }

                            override fun onResponse(call: Call<SimpleResponse<Subscription>>, response: retrofit2.Response<SimpleResponse<Subscription>>) {
                            }
                        })
                    }
                }
            }
        }

        AuthUI.getInstance()
            .signOut(this)
            .addOnCompleteListener {
                // Runs when sign-out completes, whether it succeeded or failed, so the profile
                // always closes.
                closeProfile()
            }
    }
}
