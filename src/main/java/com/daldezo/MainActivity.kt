/*
 * Home screen of the app. On creation it checks for an immediate Play update, sets device and user
 * ids, ads, notification channels and analytics tags, then starts four MovieList loads whose
 * callbacks fill a banner pager and three film-list RecyclerViews. An incoming URI can open a
 * film's details or its player on top of this screen. The error flag links the genre load, the
 * list callbacks and back-button handling. A Handler loop that uses scrollIndex and scrollLength
 * auto-advances the banner until onDestroy. Coming back from the profile screen refreshes the user
 * identity and reloads recommendations.
 */
package com.daldezo

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import tc.interactkit.Const
import tc.interactkit.OnItemClickListener
import tc.interactkit.Params
import tc.interactkit.Util
import tc.interactkit.model.Film
import tc.interactkit.model.FilmList
import tc.interactkit.model.Video
import tc.interactkit.widget.MovieList
import java.util.UUID

class MainActivity : Activity() {
    /**
     * Set to true by showError and to false by showList. While it is true, onBackPressed skips the
     * exit confirmation and closes normally.
     */
    private var error: Boolean = false
    /**
     * Banner position last scrolled to. A new banner load does not reset it; only scroller wraps
     * it back to 0.
     */
    private var scrollIndex = 0
    /**
     * Number of banners from the last non-empty banner load. While it is 0, scroller reschedules
     * itself without scrolling.
     */
    private var scrollLength = 0
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Every
     * banner callback is posted here, so removeCallbacksAndMessages(null) stops the whole loop.
     */
    private val handler: Handler = Handler()
    /**
     * Delay in milliseconds between banner steps, and the base for the first delay in
     * processBanner.
     */
    private var refreshTime: Long = 5000

    companion object {
        /**
         * Only these two request codes are matched in onActivityResult. The codes 1000, 1004 and
         * 1005 used by other launches get no handling.
         */
        private const val RC_SIGN_IN = 123
        private const val RC_APP_UPDATE = 124
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // initService runs before loadData, so the device and user ids are already stored in Util
        // when the four loads start.
        checkForUpdate()
        initService()
        loadData()
        handleMenuAction()

        //Check If the call by deep link
        intent?.data?.let {
            // Runs after loadData, so the film screen opens on top of a home screen that is
            // already loading.
            getFilmDetails(it)
        }
    }

    private fun getFilmDetails(url: Uri) {
        val list = url.toString().split("?")
        if (list.size > 1) {
            val params = list[1]
            val watch = params.contains("watch=true", true)
            var filmId = ""
            val items = params.split("&")
            if (items.isNotEmpty()) {
                for (i in items) {
                    if (i.contains("id=", true)) {
                        filmId = i.replace("id=", "", true)
                    }
                }
            }

            if (filmId.isNotEmpty()) {
                // A null film from the callback is ignored. A series always opens the player, even
                // without watch=true.
                MovieList.getMovie("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", filmId) {
                    it?.let {
                        if (watch || it.type == Const.SERIES) {
                            watchMovie(Util.getVideoObject(it))
                        } else {
                            viewMovieDetails(it)
                        }
                    }
                }
            }
        }
    }

    private fun handleMenuAction() {
        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBar)
        // Unknown item ids return false, which marks the click as not consumed.
        topAppBar.setOnMenuItemClickListener {
            return@setOnMenuItemClickListener when (it.itemId) {
                R.id.search -> {
                    showSearch()
                    true
                }
                R.id.tandc -> {
                    showHTMLContent("TandC")
                    true
                }
                R.id.about -> {
                    showHTMLContent("About")
                    true
                }
                R.id.profile -> {
                    showProfile()
                    true
                }
                else -> false
            }
        }
    }

    private fun showSearch() {
        val intent = Intent(this, SearchActivity::class.java)
        startActivityForResult(intent, 1004)
    }

    private fun showProfile() {
        val intent = Intent(this, ProfileActivity::class.java)
        startActivityForResult(intent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The profile screen may have changed the sign-in state, so the user id and toolbar photo
        // are refreshed and recommendations are reloaded with the new id.
        if (requestCode == RC_SIGN_IN) {
            setUserInfo()
            MovieList.loadRecommendation("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=") { processRecommendation(it) }
        } else if (requestCode == RC_APP_UPDATE) {
            // A cancelled or failed update is only logged to Crashlytics; the update check is not
            // repeated.
            if (resultCode != RESULT_OK) {
                FirebaseCrashlytics.getInstance().log("Update failed ")
            }
        }
    }

    private fun showHTMLContent(value: String) {
        val intent = Intent(this, ContentActivity::class.java)
        intent.putExtra(Const.SelectedHTML, value)
        startActivityForResult(intent, 1005)
    }

    private fun loadData() {
        // Four separate requests are sent with the same string argument, and nothing here orders
        // their callbacks. The retry button in showError calls this again and reloads all four.
        MovieList.loadGenreList("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=") { processGenre(it) }
        MovieList.loadBanner("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=") { list ->
            processBanner(list)
        }
        MovieList.loadLatest("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=") { list ->
            processLatest(list)
        }
        MovieList.loadRecommendation("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=") { processRecommendation(it) }
    }

    /**
     * Hides the whole film list and offers only a retry button. Any exception while building or
     * showing the dialog is recorded instead of being thrown.
     */
    private fun showError() {
        try {
            error = true
            val filmList = findViewById<LinearLayout>(R.id.filmList)
            filmList.visibility = View.GONE

            val dialogBuilder = AlertDialog.Builder(this, R.style.DialogTheme)
            dialogBuilder.setMessage(getString(R.string.network_error))
                .setPositiveButton(getString(R.string.try_again)) { dialog, _ ->
                    loadData()
                    dialog.dismiss()
                }
            val alert = dialogBuilder.create()
            alert.show()
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun showList() {
        error = false
        val filmList = findViewById<LinearLayout>(R.id.filmList)
        filmList.visibility = View.VISIBLE
    }

    /**
     * A null or empty banner result leaves the current banner view as it was.
     */
    private fun processBanner(data: Array<Film>?) {
        data?.let {
            try {
                if (it.isNotEmpty()) {
                    // PagerSnapHelper.attachToRecyclerView throws if the RecyclerView already has
                    // a fling listener, so clearing it lets a repeated load (for example after a
                    // retry) attach a new snap helper.
                    findViewById<RecyclerView>(R.id.bannerView).onFlingListener = null
                    // A fresh adapter replaces any earlier one, so reloads do not append to old
                    // banners.
                    val adapter = BannerListAdapter(arrayListOf())
                    findViewById<RecyclerView>(R.id.bannerView).adapter = adapter
                    adapter.addItems(it)
                    adapter.notifyDataSetChanged()
                    findViewById<ScrollingPagerIndicator>(R.id.indicator).visibility = View.VISIBLE
                    findViewById<ScrollingPagerIndicator>(R.id.indicator)
                        .attachToRecyclerView(findViewById<RecyclerView>(R.id.bannerView))
                    val snapHelper = PagerSnapHelper()
                    snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.bannerView))

                    // The auto-scroll loop is restarted on every non-empty banner load. The first
                    // step waits refreshTime + 2000 ms, which is 7000 ms with the default 5000.
                    scrollLength = it.size
                    // Clears any running loop first, so repeated banner loads never leave two
                    // scrollers posting at once.
                    handler.removeCallbacksAndMessages(null)
                    handler.postDelayed({ scroller() }, refreshTime + 2000)
                }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        }
    }

    /**
     * Advances the banner one item every refreshTime ms and wraps to the start. With 3 banners the
     * positions go 1, 2, 0, 1, and so on. The loop reschedules itself even when scrollLength is 0,
     * and stops when the activity is destroyed or an exception is thrown.
     */
    private fun scroller() {
        try {
            if (scrollLength > 0) {
                val nextPosition = ++scrollIndex
                if (nextPosition == scrollLength) {
                    scrollIndex = 0
                }

                // scrollToPosition jumps straight to the item without a smooth scroll animation.
                findViewById<RecyclerView>(R.id.bannerView).scrollToPosition(scrollIndex)
            }
            handler.postDelayed({ scroller() }, refreshTime)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    private fun processLatest(data: Array<FilmList>?) {
        bindData(data, findViewById<RecyclerView>(R.id.rcLatest))
    }

    private fun processRecommendation(data: Array<FilmList>?) {
        bindData(data, findViewById<RecyclerView>(R.id.rcRecommendation))
    }

    /**
     * The genre list is the only load whose null or empty result shows the error dialog; empty
     * latest or recommendation results are silently ignored.
     */
    private fun processGenre(data: Array<FilmList>?) {
        if (data.isNullOrEmpty()) {
            showError()
        } else {
            bindData(data, findViewById<RecyclerView>(R.id.rcGenreList))
        }
    }

    /**
     * Null or empty data changes nothing. Otherwise it clears the error state and installs a new
     * adapter, replacing earlier items. Because both showError and this method change the list's
     * visibility, the callback that arrives last decides whether it is shown.
     */
    private fun bindData(data: Array<FilmList>?, recyclerView: RecyclerView) {
        if (!data.isNullOrEmpty()) {
            showList()

            val adapter = GenreListAdapter(arrayListOf())
            adapter.setOnItemClickListener(object : OnItemClickListener {
                // A tap on any film in these lists opens details, never the player directly.
                override fun onItemClick(view: View, film: Film, position: Int) {
                    viewMovieDetails(film)
                }
            })
            recyclerView.adapter = adapter
            adapter.addItems(data)
            adapter.notifyDataSetChanged()
        }
    }

    private fun viewMovieDetails(film: Film) {
        // Built with the application context. Like watchMovie, it uses request code 1000, which
        // onActivityResult does not handle.
        val intent = Intent(applicationContext, DetailsActivity::class.java)
        intent.putExtra(Const.SelectedVideo, film)
        startActivityForResult(intent, 1000)
    }

    private fun watchMovie(video: Video) {
        val intent = Intent(this, VideoActivity::class.java)
        intent.putExtra(Const.SelectedVideo, video)
        startActivityForResult(intent, 1000)
    }

    private fun initService() {
        // The device id comes before the user id. The CHANNEL tag reads the same app_for string
        // for both Analytics and Crashlytics.
        setDeviceInfo()
        setUserInfo()
        MobileAds.initialize(this)
        setupNotificationChannel()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics.setUserProperty(Params.CHANNEL, getString(R.string.app_for))
        FirebaseCrashlytics.getInstance().setCustomKey(Params.CHANNEL, getString(R.string.app_for))
    }

    private fun setDeviceInfo() {
        // Uses the same "DaldeZo" preferences file as setUserInfo, but a separate key, so the
        // device id and the anonymous user id are independent UUIDs.
        val sharedPreferences: SharedPreferences = getSharedPreferences("DaldeZo", Context.MODE_PRIVATE)
        var deviceId = sharedPreferences.getString("device_id", "")
        // A missing value and a blank stored value are treated the same way: a new UUID is created
        // and kept. commit writes it synchronously before Util receives it.
        if (deviceId.isNullOrBlank()) {
            deviceId = UUID.randomUUID().toString()
            sharedPreferences.edit().putString("device_id", deviceId).commit()
        }
        Util.setDeviceId(deviceId)
    }

    private fun setUserInfo() {
        val auth = Firebase.auth
        // A signed-in Firebase user's uid takes priority. Otherwise a persistent random id under
        // "user_id" is used, so an anonymous user keeps the same id across launches.
        auth.currentUser?.let {
            Util.setUserId(it.uid)
        } ?: kotlin.run {
            val sharedPreferences: SharedPreferences = getSharedPreferences("DaldeZo", Context.MODE_PRIVATE)
            var userId = sharedPreferences.getString("user_id", "")
            if (userId.isNullOrBlank()) {
                userId = UUID.randomUUID().toString()
                sharedPreferences.edit().putString("user_id", userId).commit()
            }

            Util.setUserId(userId)
        }

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Reads the id back from Util so Analytics and Crashlytics get whichever id was just
        // chosen.
        mFirebaseAnalytics.setUserId(Util.getUserId())
        FirebaseCrashlytics.getInstance().setUserId(Util.getUserId())

        setupProfilePhoto()
    }

    /**
     * Runs on every setUserInfo call, so the profile icon follows sign-in changes.
     */
    private fun setupProfilePhoto() {
        val topAppBar = findViewById<MaterialToolbar>(R.id.topAppBar)
        val menuItem = topAppBar.menu.findItem(R.id.profile)
        val auth = Firebase.auth
        auth.currentUser?.let { user ->
            val photoUrl: Uri? = user.photoUrl
            try {
                // Loads the photo circle-cropped into a fixed 100×100 target and sets it as the
                // menu icon. When Glide clears the target, the default person icon returns.
                Glide.with(this)
                    .load(photoUrl)
                    .circleCrop()
                    .into(object : CustomTarget<Drawable>(100, 100) {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            menuItem.icon = resource
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            menuItem.setIcon(R.drawable.ic_person)
                        }
                    })
            } catch (ex: Exception) {
                menuItem.setIcon(R.drawable.ic_person)
                FirebaseCrashlytics.getInstance().recordException(ex)
            }
        } ?: run {
            // No signed-in user, so the default person icon is shown.
            menuItem.setIcon(R.drawable.ic_person)
        }
    }

    private fun setupNotificationChannel() {
        // Channels exist only from API 26 on. Calling createNotificationChannel again with an
        // existing id does not reset settings the user already changed, so running this on every
        // launch is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel1 = NotificationChannel("new_release", "Release", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel1.description = "Keep yourself informed about all the latest movie releases"

            val notificationChannel2 = NotificationChannel("new_announcement", "Announcement", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel2.description = "Information we want to share"

            val notificationChannel3 = NotificationChannel("new_events", "Events", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel3.description = "Best Events and activities happening"

            notificationManager.createNotificationChannel(notificationChannel1)
            notificationManager.createNotificationChannel(notificationChannel2)
            notificationManager.createNotificationChannel(notificationChannel3)
        }
    }

    override fun onDestroy() {
        // Stops the banner loop before teardown, so no scroller callback runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // In the normal state, back asks for confirmation. Yes finishes the activity, and No (null
        // listener) only closes the dialog.
        if (!error) {
            val builder = AlertDialog.Builder(this, R.style.DialogTheme)
            builder.setIcon(R.mipmap.ic_launcher)
                .setTitle("${getString(R.string.exit_app)} ${getString(R.string.app_name)}")
                .setMessage("${getString(R.string.close_message)} - ${getString(R.string.app_name)} ?")
                .setPositiveButton(getString(R.string.yes)) { _, _ -> finish() }
                .setNegativeButton(getString(R.string.no), null)
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only IMMEDIATE updates are requested. The outcome comes back through onActivityResult with
     * RC_APP_UPDATE.
     */
    private fun checkForUpdate() {
        val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(this)
        // Returns a task used to check for an update.
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // Starts an immediate update when one is available and that update type is allowed.
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this@MainActivity,
                    RC_APP_UPDATE
                )
            }
        }
    }
}
