/*
 * Shows a film's detail screen and gates playback behind ads, a subscription check or a Razorpay
 * payment. onCreate reads the Film extra and decides between free and premium. It then either
 * fills in the details directly or, for series, fetches episodes through SetupEpisodesCallback.
 * Premium films refresh the Firebase ID token and hand off to CheckSubscriptionListener, and
 * paying goes through sign-in, InitiatePaymentListener and the Razorpay callbacks. Play taps go
 * through showAd, which either shows the interstitial or calls playVideo, which reads the
 * subscribed flag and the resume position that canResume fetched.
 */
package com.daldezo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.googleAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import com.razorpay.Checkout
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener

import dmax.dialog.SpotsDialog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tc.interactkit.Const
import tc.interactkit.Events
import tc.interactkit.Util
import tc.interactkit.model.Film
import tc.interactkit.model.Identifier
import tc.interactkit.model.MessageEvent
import tc.interactkit.model.SimpleResponse
import tc.interactkit.model.Subscription
import tc.interactkit.service.ApiService
import tc.interactkit.widget.MovieList

/**
 * Implements PaymentResultWithDataListener so that Razorpay Checkout reports the payment outcome
 * through onPaymentSuccess and onPaymentError.
 */
class DetailsActivity : Activity(), PaymentResultWithDataListener {
    /**
     * Whether the resume button is offered; set by handleResumePlay and passed to the player as
     * videoObject.resume in playVideo.
     */
    private var actionResumeVideo = false
    lateinit var mInterstitialAd: InterstitialAd
    /**
     * Resume offset from canResume, passed to the player by playVideo; the play button resets it
     * to 0 before calling showAd.
     */
    private var position: Long = 0
    /**
     * True from a tap in showAd until the next playVideo call.
     */
    var canPlay = false
    /**
     * Assigned only in setupDetails; canResume, playVideo, shareFilm and onPaymentError read it.
     */
    var mSelectedFilm: Film? = null
    /**
     * True for any premium value other than 0, set once in onCreate; showAd skips the interstitial
     * when it is true.
     */
    private var premium = false
    /**
     * Becomes true only through showPlayOptions; while it is false, playVideo substitutes the
     * trailer for films whose premium is 1.
     */
    private var subscribed = false
    /**
     * Id of the subscription offer from showPayment's request.
     */
    var subscriptionId = 0
    var orderId = ""

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // Preloads Checkout resources before any payment starts.
        Checkout.preload(this@DetailsActivity)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        try {
            // The ad starts loading first, so it may already be loaded by the time the user taps
            // play.
            setupAd()
            // A missing or non-Film extra throws here; the catch below only logs it, leaving the
            // screen unpopulated.
            val selectedFilm = intent.getSerializableExtra(Const.SelectedVideo) as Film
            MovieList.logViewDetails(this, selectedFilm)
            // Example: premium 0 shows the play options at once, while premium 1 or any other
            // value goes through checkSubscription.
            if (selectedFilm.premium == 0) {
                premium = false
                //for free videos need to show play button
                showPlayOptions()
            } else {
                premium = true
                checkSubscription(selectedFilm.filmid)
            }
            // Series wait for the episode request, whose callback receives this activity; other
            // types fill in the screen immediately.
            if (selectedFilm.type == Const.SERIES) {
                val rcShort = findViewById<RecyclerView>(R.id.rcShorts)
                rcShort.visibility = View.VISIBLE
                setupEpisodes(selectedFilm)
            } else {
                val rcShort = findViewById<RecyclerView>(R.id.rcShorts)
                rcShort.visibility = View.GONE
                setupDetails(selectedFilm)
            }
            // Click handlers are wired last, so an exception earlier in the try leaves every
            // button without a handler.
            actionHandlers()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun checkSubscription(filmid: String) {
        // The dialog is non-cancelable; the signed-out branch dismisses it at once, and the token
        // listener is handed it.
        val alertDialog: AlertDialog = SpotsDialog.Builder()
                .setContext(this@DetailsActivity)
                .setMessage(R.string.loading_subscription)
                .setCancelable(false).build()
        alertDialog.show()

        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        // A fresh ID token is forced before the check; with no signed-in user the pay layout is
        // shown straight away.
        currentUser?.let {user ->
            user.getIdToken(true).addOnCompleteListener(CheckSubscriptionListener(this, filmid, alertDialog))
        } ?: kotlin.run {
            alertDialog.dismiss()
            showPayment(filmid)
        }
    }

    internal fun showPlayOptions() {
        // Marks the film as playable in full, so playVideo stops substituting the trailer.
        subscribed = true
        val layoutSubscribed = findViewById<LinearLayout>(R.id.layout_subscribed)
        layoutSubscribed.visibility = View.VISIBLE
        val layoutSubscription = findViewById<LinearLayout>(R.id.layout_subscription)
        layoutSubscription.visibility = View.GONE
    }

    internal fun showPayment(filmid: String) {
        val layoutSubscribed = findViewById<LinearLayout>(R.id.layout_subscribed)
        layoutSubscribed.visibility = View.GONE
        val layoutSubscription = findViewById<LinearLayout>(R.id.layout_subscription)
        layoutSubscription.visibility = View.VISIBLE
        // Fetches the subscription offer for this device and film; the pay button's text and
        // visibility change only on a successful, valid reply.
        ApiService.create("https://api.videoportal.example:5050/v1.0/").getSubscription("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", Util.getDeviceId(), filmid)
                .enqueue(object : Callback<SimpleResponse<Subscription>?> {
                    override fun onResponse(call: Call<SimpleResponse<Subscription>?>, response: Response<SimpleResponse<Subscription>?>) {
                        if (response.isSuccessful) {
                            if (response.body()?.valid == true) {
                                // The offer's amount is formatted into the pay_and_watch string,
                                // and its id is stored in subscriptionId.
                                val subscription: Subscription = response.body()!!.data
                                val amount = subscription.amount
                                subscriptionId = subscription.id
                                findViewById<MaterialButton>(R.id.but_pay).text = getString(R.string.pay_and_watch, amount)
                                findViewById<MaterialButton>(R.id.but_pay).visibility = View.VISIBLE
                            }
                        }
                    }

                    override fun onFailure(call: Call<SimpleResponse<Subscription>?>, t: Throwable) {
                        // Network failures are only logged; the pay button is left as it was.
                        FirebaseCrashlytics.getInstance().recordException(t)
                    }
                })
    }

    private fun actionHandlers() {
        // Taps on the banner, resume and trailer all route through showAd; only the play button
        // first resets position.
        findViewById<ImageView>(R.id.banner_image).setOnClickListener {
            showAd()
        }
        findViewById<MaterialButton>(R.id.action_resume).setOnClickListener {
            showAd()
        }

        findViewById<MaterialButton>(R.id.play_trailer).setOnClickListener {
            showAd()
        }
        findViewById<MaterialButton>(R.id.action_play).setOnClickListener {
            // Reset so that play starts at 0 even if canResume found a saved position.
            position = 0
            showAd()
        }
        findViewById<ImageView>(R.id.back_button).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.but_pay).setOnClickListener { initiatePayment() }
        findViewById<ExtendedFloatingActionButton>(R.id.share_details).setOnClickListener { shareFilm() }
    }

    private fun initiatePayment() {
        val mAuth = FirebaseAuth.getInstance()
        val currentUser = mAuth.currentUser
        // Payment needs a signed-in user and a fresh token; otherwise sign-in is launched, and
        // onActivityResult retries this method after success.
        currentUser?.let { user ->
            user.getIdToken(true).addOnCompleteListener(InitiatePaymentListener(this, user))
        } ?: kotlin.run {
            createSignInIntent()
        }
    }

    override fun onPaymentSuccess(rzpPaymentId: String?, paymentData: PaymentData?) {
        // Nothing happens without payment data or a signed-in user; otherwise the payment data
        // goes to PaymentSuccessListener after a token refresh.
        paymentData?.let {
            val mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth.currentUser
            currentUser?.let { user ->
                user.getIdToken(true).addOnCompleteListener(PaymentSuccessListener(this, paymentData))
            }
        }
    }

    override fun onPaymentError(errorCode: Int, errorDescription: String?, paymentData: PaymentData?) {
        // Shows the pay layout again and requests the offer again, then logs the error description
        // wrapped in a Throwable.
        val filmid = mSelectedFilm!!.filmid
        showPayment(filmid)
        FirebaseCrashlytics.getInstance().recordException(Throwable(errorDescription))
    }

    /**
     * Launches FirebaseUI sign-in with email, phone (defaulting to India), Facebook and Google
     * providers; the result comes back under RC_SIGN_IN.
     */
    private fun createSignInIntent() {
        // Choose authentication providers
        val providers = arrayListOf(
                AuthUI.IdpConfig.EmailBuilder().build(),
                AuthUI.IdpConfig.PhoneBuilder().setDefaultCountryIso("IN").build(),
                AuthUI.IdpConfig.FacebookBuilder().build(),
                AuthUI.IdpConfig.GoogleBuilder().build())

        // Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder().setAvailableProviders(providers)
                        .setLogo(R.drawable.thumbnail).setTheme(R.style.ProfileTheme)
                        .build(),
                RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful sign-in resumes payment; a cancelled sign-in and the player's 1001
        // result are ignored here.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                initiatePayment()
            }
        }
    }

    private fun shareFilm() {
        mSelectedFilm?.let { selectedFilm ->
            try {
                val bannerImage = findViewById<ImageView>(R.id.banner_image)
                // The cast throws when the banner holds no BitmapDrawable; the catch below logs
                // the exception and nothing is shared.
                val bitmap = (bannerImage.drawable as BitmapDrawable).bitmap
                // This is null if writing the PNG failed, and that null is still passed on to the
                // share listener.
                val bmpUri = getLocalBitmapUri(bitmap, selectedFilm.filmid)
                // Example: a series with filmid 42 and episodeid 7 gets the query id=42&episode=7.
                var longerLink = "https://clips-links.example/movies?id=" + selectedFilm.filmid
                if (selectedFilm.type == Const.SERIES) {
                    longerLink += "&episode=" + selectedFilm.episodeid
                }
                // The long link is shortened with a short suffix under the links domain prefix,
                // with Android and iOS package parameters and analytics tags attached.
                Firebase.dynamicLinks
                        .shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
                            link = Uri.parse(longerLink)
                            domainUriPrefix = "https://videoportal-links.example"
                            androidParameters("com.daldezo") {}
                            googleAnalyticsParameters {
                                source = "HomeApp"
                                medium = "social"
                                campaign = "film-share"
                            }
                            iosParameters("com.daldezo.ios") {}
                        }
                        .addOnSuccessListener(ShareFilmSuccessListener(selectedFilm, bmpUri, this))
                        .addOnFailureListener(ShareFilmFailureListener)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    // Saves the bitmap as a PNG and returns a content URI for it
    fun getLocalBitmapUri(bmp: Bitmap, filename: String): Uri? {
        // Stays null if an IOException is thrown, so callers must handle null.
        var bmpUri: Uri? = null
        // The file goes under the app's external Pictures directory and is exposed through the
        // packageName + .provider authority, which must match a declared FileProvider.
        try {
            // Use methods on Context to access package-specific directories on external storage.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "$filename.png")
            val out = FileOutputStream(file)
            // PNG is lossless, so the encoder ignores the quality value of 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            // The stream is closed before the URI is built, so the PNG is fully written when it is
            // shared.
            out.close()


            // wrap File object into a content provider
            bmpUri = FileProvider.getUriForFile(applicationContext,
                    applicationContext.packageName + ".provider", file)
        } catch (e: IOException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return bmpUri
    }

    private fun loadBanner(movie: Film?) {
        val url = getBannerUrl(movie)
        // Glide loads the image asynchronously and falls back to the thumbnail drawable on error.
        Glide.with(this)
                .load(url)
                .error(R.drawable.thumbnail)
                .into(findViewById(R.id.banner_image))
    }

    private fun getBannerUrl(movie: Film?): String {
        return movie?.let{
            // Series use the episode thumbnail, and other films use their own.
            if (it.type == Const.SERIES) {
                Util.getThumbnail(it.episodethumbnail)
            } else {
                Util.getThumbnail(it.thumbnail)
            }
        }!!
    }

    internal fun setupDetails(selectedFilm: Film?) {
        mSelectedFilm = selectedFilm
        // A null film sends the user to MainActivity instead of filling in the screen.
        mSelectedFilm?.let {
            loadBanner(it)
            findViewById<TextView>(R.id.film_title).text = it.title
            findViewById<TextView>(R.id.film_desc).text = it.description
            // Resume state is fetched only after mSelectedFilm is set, because canResume reads it.
            canResume()
        }?: kotlin.run  {
             startActivity(Intent(this, MainActivity::class.java))
        }
    }



    private fun setupEpisodes(movie: Film) {
        // The callback receives this activity and the film, and the episode list is handled there.
        ApiService.create("https://api.videoportal.example:5050/v1.0/").getFilmEpisodes("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", movie.filmid).enqueue(SetupEpisodesCallback(this, movie))
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so onMessageEvent receives events only between onStart
        // and onStop; EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    //property changed, so lets update
    @Subscribe
    fun onMessageEvent(message: MessageEvent) {
        // Completion hides the resume button and resets position to 0; Refresh asks the server
        // again.
        if (message.event == Events.Completion) {
            handleResumePlay(false, 0)
        } else if (message.event == Events.Refresh) {
            canResume()
        }
    }

    private fun canResume() {
        // Asks for this user's saved position in the film and episode; any network failure clears
        // the resume state.
        ApiService.create("https://api.videoportal.example:5050/v1.0/").canResume("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", mSelectedFilm!!.filmid, mSelectedFilm!!.episodeid
                , Identifier(Util.getUserId())).enqueue(object : Callback<SimpleResponse<Long>?> {
            override fun onFailure(call: Call<SimpleResponse<Long>?>, t: Throwable) {
                actionResumeVideo = false
                position = 0
                FirebaseCrashlytics.getInstance().recordException(t)
            }

            override fun onResponse(call: Call<SimpleResponse<Long>?>, response: Response<SimpleResponse<Long>?>) {
                if (response.isSuccessful && response.body()!!.valid) {
                    // Example: data 120 shows resume at 120, while data 3 gives 3 - 3 = 0, so
                    // resume is still shown but starts from 0.
                    if (response.body()!!.data - 3 > 0) {
                        handleResumePlay(true, response.body()!!.data)
                    } else {
                        handleResumePlay(true, 0)
                    }
                } else {
                    // An unsuccessful or invalid reply hides the resume button.
                    handleResumePlay(false, 0)
                }
            }
        })
    }

    private fun handleResumePlay(visible: Boolean, pos: Long) {
        // Both values are stored here, and playVideo reads them on the next play.
        position = pos
        actionResumeVideo = visible
        if (visible) {
            findViewById<MaterialButton>(R.id.action_resume).visibility = View.VISIBLE
            // Moves focus onto the resume button whenever it is shown.
            findViewById<MaterialButton>(R.id.action_resume).requestFocus()
        } else {
            findViewById<MaterialButton>(R.id.action_resume).visibility = View.GONE
        }
    }

    private fun setupAd() {
        // A new interstitial is created for each activity, and SetupAdListener receives this
        // activity to react to ad events.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.adListener = SetupAdListener(this)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    internal fun playVideo() {
        canPlay = false
        // Trailer mode applies only when premium is exactly 1 and showPlayOptions has not run;
        // otherwise the resume flag and position go to the player.
        val videoObject = Util.getVideoObject(mSelectedFilm!!)
        if (mSelectedFilm!!.premium == 1 && !subscribed) {
            videoObject.videoUrl = mSelectedFilm!!.trailerUrl
            videoObject.isTrailer = true
        } else {
            videoObject.resume = actionResumeVideo
            videoObject.position = position
        }
        val intent = Intent(this, VideoActivity::class.java).apply {
            putExtra(Const.SelectedVideo, videoObject)

        }
        // Request code 1001 differs from RC_SIGN_IN, so onActivityResult ignores the player's
        // result.
        startActivityForResult(intent,1001)

    }

    internal fun showAd() {
        // For a free film, a loaded ad is shown, and with no ad loading the video plays at once;
        // while an ad is still loading, canPlay stays true and nothing starts.
        canPlay = true
        if (!premium) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            } else if (!mInterstitialAd.isLoading) {
                playVideo()
            }
        } else {
            // Premium films never show the interstitial.
            playVideo()
        }
    }

    internal fun logViewDetails(film: Film?) {
        // Null films are skipped; others are logged through MovieList, as onCreate does.
        film?.let { MovieList.logViewDetails(this, it) }
    }

    companion object {
        /**
         * Request code for the FirebaseUI sign-in result.
         */
        private const val RC_SIGN_IN = 123
    }
}
