/*
 * Plays an HLS video full-screen in landscape with ExoPlayer and reports how far the viewer got.
 * onCreate only reads the Video passed in the launching intent. Each onStart copies that Video's
 * url and start position into fields, builds a player if the view has none, prepares the stream
 * and seeks; each onStop writes the position back into the Video and releases the player and its
 * media session. Positions are kept in whole seconds and turned into milliseconds only when
 * seeking. Play, pause, stop and completion go to Firebase Analytics, and play, stop and
 * completion also go to a tracking API until a completion has been sent, with results broadcast
 * over EventBus.
 */
package com.daldezo

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_video.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import tc.interactkit.Const
import tc.interactkit.Events
import tc.interactkit.Params
import tc.interactkit.model.Activity
import tc.interactkit.model.MessageEvent
import tc.interactkit.model.Response
import tc.interactkit.model.Video
import tc.interactkit.service.ApiService
import timber.log.Timber

class VideoActivity : AppCompatActivity() {

    private var mVisible: Boolean = false
    /**
     * All hide and show stages are posted to this one main-thread handler, so each can cancel the
     * other's pending stage with removeCallbacks.
     */
    private val mHideHandler = Handler()
    /**
     * Milliseconds, passed to both the fast-forward and rewind buttons.
     */
    private val skipInterval = 10000
    private lateinit var videoUrl: String
    /**
     * Playback position in whole seconds. onPause, logEvent and onRestoreInstanceState write it,
     * and seekToPosition reads it.
     */
    private var videoPosition: Long = 0
    private lateinit var mVideo: Video
    /**
     * Once a completion has been tracked, later play, stop and completion events are no longer
     * sent to the tracking API. setupPlayer clears it on each onStart.
     */
    private var completed = false
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Random per activity instance and sent with every tracked action, so all actions from one
     * instance share it.
     */
    private val instanceId = UUID.randomUUID().toString()
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Second stage of hide, run UI_ANIMATION_DELAY (300 ms) after the action bar and controls are
     * gone. The sticky immersive flag makes the bars reappear only briefly when the user swipes.
     */
    private val mHidePart2Runnable = Runnable {
        playerView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Second stage of show, posted after the system bars have been restored.
     */
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        supportActionBar?.show()
        fullscreen_content_controls.visibility = View.VISIBLE
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    private fun hide() {
        // Hide UI first
        supportActionBar?.hide()
        fullscreen_content_controls.visibility = View.GONE
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        // The pending show stage was removed just above, so a show followed quickly by a hide ends
        // hidden.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    @SuppressLint("InlinedApi")
    private fun show() {
        // Show the system bar
        playerView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        // The pending hide stage was removed just above, so a hide followed quickly by a show ends
        // with the bars visible.
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    /**
     * A property initializer, so it is set when the instance is built, before any lifecycle call
     * can reach delayedHide.
     */
    private val mHideRunnable = Runnable { hide() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        setContentView(R.layout.activity_video)

        // With no Video extra the activity finishes and returns before mVideo is assigned. The
        // cast below throws if the extra has another type.
        val selectedVideo = intent.getSerializableExtra(Const.SelectedVideo)

        if (selectedVideo == null) {
            finish()
            return
        }

        mVideo = selectedVideo as Video
        Timber.d("onCreate Done")
    }


    /**
     * Called from every onStart, so the start position always comes from mVideo. The non-null
     * assertion on position throws if the Video carries none.
     */
    private fun setupPlayer() {
        videoUrl = mVideo.videoUrl
        videoPosition = mVideo.position!!
        completed = false

        mVisible = true

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Ties the system bars to the player controller: the bars show when the controls appear
        // and hide when the controls disappear.
        playerView.setControllerVisibilityListener(
            PlayerControlView.VisibilityListener { visibility ->
                if (visibility == View.VISIBLE) {
                    // controller showed
                    show()
                } else {
                    // controller hidden
                    hide()
                }
            })

        back_button.setOnClickListener {
            finish()
        }
    }

    /**
     * Prepares the player with the HLS stream.
     * @param mediaSourceUri The URI of the stream to play.
     */
    private fun prepareMediaForPlaying(mediaSourceUri: Uri) {
        val userAgent = Util.getUserAgent(this, getString(R.string.app_name))
        // The HLS source loads playlists and segments over HTTP. prepare replaces any earlier
        // source, and the cast relies on initializePlayer having built a SimpleExoPlayer.
        val mediaSource = HlsMediaSource.Factory(
            DefaultHttpDataSourceFactory(
                Util.getUserAgent(
                    this,
                    userAgent
                )
            )
        ).createMediaSource(mediaSourceUri)

        (playerView.player as SimpleExoPlayer).prepare(mediaSource)
    }

    /**
     * Create ExoPlayer if the view has none yet.
     */
    private fun initializePlayer() {
        // releasePlayer sets the player back to null, so after every stop the next onStart builds
        // a fresh player and media session here.
        if (playerView.player == null) {
            val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
            val trackSelectionFactory = AdaptiveTrackSelection.Factory()

            // The adaptive selector uses the bandwidth meter's throughput estimates to choose
            // among the stream's variants.
            val trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

            val exoPlayer = SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setBandwidthMeter(bandwidthMeter)
                .build()
            // A new listener is made for each player, so its once-only flag starts fresh with
            // every new player.
            exoPlayer.addListener(playbackListener())
            playerView.player = exoPlayer
            // Seek buttons jump by skipInterval milliseconds, i.e. 10 seconds.
            playerView.setFastForwardIncrementMs(skipInterval)
            playerView.setRewindIncrementMs(skipInterval)

            // Runs after the player is set on the view, because the connector reads
            // playerView.player.
            setMediaSession()
        }
    }

    private fun releasePlayer() {
        // The media session is released together with the player, and only when a player exists.
        if (playerView != null && playerView.player != null) {
            playerView.player!!.release()
            playerView.player = null
            mediaSession?.release()
        }
    }

    /**
     * Prepares first, then records the seek, then asks to play, so playback begins at the stored
     * position rather than at zero.
     */
    private fun startPlay() {
        val uri = Uri.parse(videoUrl)
        prepareMediaForPlaying(uri)
        seekToPosition()
        playerView.player!!.playWhenReady = true
    }

    private fun seekToPosition() {
        // Converts the stored seconds to milliseconds, for example 95 s to 95000 ms.
        playerView.player!!.seekTo(TimeUnit.SECONDS.toMillis(videoPosition))
    }

    /**
     * The order matters. setupPlayer sets videoUrl and the position, and initializePlayer must run
     * before startPlay because startPlay asserts the player is non-null.
     */
    override fun onStart() {
        super.onStart()
        setupPlayer()
        initializePlayer()
        startPlay()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the landscape flags include FULLSCREEN. In portrait the status bar stays visible
        // while the navigation bar is still hidden.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            hideSystemUiFullScreen()
        } else {
            // Portrait
            hideSystemUi()
        }
    }

    private fun hideSystemUiFullScreen() {
        playerView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        playerView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    private fun playbackListener(): Player.EventListener = object : Player.EventListener {

        // The first STATE_READY of each player sets RESULT_OK and logs Play. Later returns to
        // ready after buffering or seeking log nothing.
        private var returnResultOnce = true

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_READY && returnResultOnce) {
                setResult(android.app.Activity.RESULT_OK)
                returnResultOnce = false
                logEvent(Events.Play)
            }
        }

        // Logs Pause on every change to not playing. In ExoPlayer that also covers buffering and
        // the end of playback, not just a user pause.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!isPlaying) {
                logEvent(Events.Pause)
            }
            super.onIsPlayingChanged(isPlaying)
        }
    }


    private fun setMediaSession() {
        // The session is tagged with the package name, and the connector routes media-button and
        // transport commands to the player.
        val mediaSession = MediaSessionCompat(this, packageName)
        this.mediaSession = mediaSession
        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(playerView.player)
        mediaSession.isActive = true
    }

    override fun onPause() {
        // Captured before the player is released in onStop. onResume seeks back to this value.
        videoPosition = getCurrentPosition()
        super.onPause()

        logEvent(Events.Pause)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onResume() {
        super.onResume()
        // onResume also follows each onStart, so a fresh start at 95 s seeks to 95 s a second
        // time. A position of 0 skips the seek.
        if (videoPosition > 0) seekToPosition()

        playerView.useController = true
    }

    override fun onStop() {
        super.onStop()
        // Logged before releasePlayer, because logEvent asserts the player is non-null and reads
        // its duration and position.
        logEvent(Events.Stop)
        // The next onStart reads the start position from mVideo, so it resumes where this stop left.
        mVideo.position = videoPosition
        releasePlayer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // On API 24 and later, on devices with picture-in-picture, stopping also finishes the
            // task and removes it from recents.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) finishAndRemoveTask()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the URL of the video passed in and the position in seconds for
        // onRestoreInstanceState; kept from onPause/onStop, as the player is released by now.
        outState.putString(ARG_VIDEO_URL, mVideo.videoUrl)
        outState.putLong(ARG_VIDEO_POSITION, videoPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        savedInstanceState.getString(ARG_VIDEO_URL)?.let { videoUrl = it }
        // getLong returns 0 when the key is absent, which makes onResume skip its seek.
        videoPosition = savedInstanceState.getLong(ARG_VIDEO_POSITION)
    }

    private fun getCurrentPosition() = if (playerView.player != null) {
        // The conversion truncates, so 95999 ms becomes 95 s.
        TimeUnit.MILLISECONDS.toSeconds(playerView.player!!.currentPosition)
    } else {
        0L
    }

    private fun logEvent(event: String) {
        // Trailers return before anything else, so they produce no analytics, no tracking, no
        // completion broadcast and no position refresh.
        if (mVideo.isTrailer) {
            return
        }

        val bundle = Bundle()
        bundle.putString(Params.FILM_ID, mVideo.filmid)
        bundle.putString(Params.EPISODE_ID, mVideo.episodeid)
        bundle.putString(Params.TITLE, mVideo.title)
        val player = playerView.player
        // A side effect: every logged event refreshes the stored position.
        videoPosition = getCurrentPosition()
        bundle.putLong(Params.CURRENTTIME, videoPosition)

        var name = event

        if (event == Events.Stop || event == Events.Pause) {
            // Stop or pause within 180 seconds of the end counts as "completion"; e.g. a 3600 s
            // duration at 3450 s leaves 150 s, so the event is renamed. Duration is in
            // milliseconds and position in seconds, hence the conversion.
            // An unknown duration (the stream has not loaded yet) is never a completion.
            if (player!!.duration != C.TIME_UNSET && TimeUnit.MILLISECONDS.toSeconds(player.duration) - videoPosition < Const.COMPLETE_THRESHOLD) {
                name = Events.Completion
            }
        }

        // Pause reaches only Firebase and is never sent to the tracking API.
        if (name == Events.Completion || name == Events.Play || name == Events.Stop) {
            if (!completed) {
                // Example: a stop renamed to Completion sets the latch, sends Completion and posts
                // it on EventBus. Any later stop still goes to Firebase but is not tracked again.
                completed = name == Events.Completion
                // Track Action Watch
                trackAction(
                    name,
                    Activity(
                        instanceId,
                        mVideo.title,
                        mVideo.filmid,
                        mVideo.episodeid,
                        videoPosition,
                        tc.interactkit.Util.getUserId(),
                        getString(R.string.app_for)
                    )
                )
                if (completed) {
                    EventBus.getDefault().post(MessageEvent(Events.Completion))
                }
            }
        }

        // Every event reaches Firebase under its possibly renamed name, even when tracking was
        // skipped.
        mFirebaseAnalytics.logEvent(name, bundle)
    }

    /**
     * The request is enqueued and runs asynchronously. Retrofit calls onResponse for any HTTP
     * reply, including error statuses, so Refresh is posted whenever the server answers. Network
     * or conversion failures go to Crashlytics.
     */
    private fun trackAction(action: String, activity: Activity) {
        val apiService = ApiService.create("https://api.videoapp.example:5050/v1.0/")
        val call = apiService.trackEvent("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", action, activity)
        call.enqueue(object : Callback<Response<String>> {
            override fun onResponse(call: Call<Response<String>>, response: retrofit2.Response<Response<String>>) {
                EventBus.getDefault().post(MessageEvent(Events.Refresh))
            }

            override fun onFailure(call: Call<Response<String>>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    /**
     * The ARG keys name this activity's saved-state entries, and UI_ANIMATION_DELAY spaces the two
     * stages of hide and show.
     */
    companion object {

        const val ARG_VIDEO_URL = "VideoActivity.URL"
        const val ARG_VIDEO_POSITION = "VideoActivity.POSITION"
        private const val AUTO_HIDE = true

        private const val AUTO_HIDE_DELAY_MILLIS = 5000

        private const val UI_ANIMATION_DELAY = 300
    }
}
