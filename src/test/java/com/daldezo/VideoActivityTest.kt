/*
 * Robolectric tests of VideoActivity, each opened with an intent built from a film fetched from
 * the backend. They check three outputs: analytics events in FirebaseAnalytics.events,
 * MessageEvent names that on() collects in bus, and the resume position the backend returns
 * through resume(). setUp clears events and sets Util's user id before registering on EventBus.
 * tearDown unregisters before Host.settle, so no event reaches a finished test.
 */
package com.daldezo

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.analytics.FirebaseAnalytics.Companion.events
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import standin.backend.BackendStandIn
import tc.interactkit.Util
import tc.interactkit.model.Identifier
import tc.interactkit.model.MessageEvent
import tc.interactkit.service.ApiService

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    private val key = "U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8="
    private val api = ApiService.create("https://api.videoportal.example:5050/v1.0/")
    /**
     * Filled from whichever thread posts the event while the test thread reads it, hence a
     * copy-on-write list.
     */
    private val bus = CopyOnWriteArrayList<String>()
    private val user = UUID.randomUUID().toString()

    @Subscribe fun on(e: MessageEvent) { bus += e.event }

    @Before fun setUp() {
        Host.startBackend()
        // events is a static list shared by every test, so it must start each test empty.
        events.clear()
        Util.setUserId(user)
        EventBus.getDefault().register(this)
    }

    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        Host.settle()
    }

    /**
     * pos is the start position handed to the activity; in the first test, 20 starts playback at
     * 20 s. For a trailer, the video URL is swapped for the film's trailer URL and isTrailer is
     * set.
     */
    private fun intent(id: String, pos: Long = 0, trailer: Boolean = false): Intent {
        val film = api.getFilm(key, id).execute().body()!!.data
        val v = Util.getVideoObject(film).apply { position = pos }
        if (trailer) v.apply { videoUrl = film.trailerUrl; isTrailer = true }
        return Intent(getApplication(), VideoActivity::class.java).putExtra("SelectedVideo", v)
    }

    /**
     * Returns the stored resume position for this user, or -1 when the backend's answer is not
     * valid.
     */
    private fun resume(id: String) = api.canResume(key, id, "0", Identifier(user)).execute().body()!!.let { if (it.valid) it.data else -1 }

    private fun player(a: VideoActivity) = a.findViewById<PlayerView>(R.id.playerView).player!!

    private fun ready(a: VideoActivity) = assertTrue(Host.idleUntil { player(a).playbackState == Player.STATE_READY })

    @Test
    fun playsFromPositionTracksPlayOnceAndStopWithPosition() {
        val c = Robolectric.buildActivity(VideoActivity::class.java, intent("f1", 20)).setup()
        val a = c.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        ready(a)
        // currentPosition is in milliseconds, so dividing by 1000 compares whole seconds.
        assertEquals(20L, player(a).currentPosition / 1000)
        assertTrue(player(a).playWhenReady)
        assertTrue(Host.idleUntil { bus == listOf("Refresh") })
        assertEquals(20L, resume("f1"))
        assertEquals("f1", events[0].params!!.getString("film_id"))

        player(a).seekTo(100_000)
        ready(a)
        c.pause().stop()
        assertTrue(Host.idleUntil { bus.size == 2 })
        // Accepting 100 or 101 allows for up to a second of playback between the seek and the
        // pause.
        assertTrue(resume("f1") in 100L..101L)
        // distinct keeps first-seen order, so play, pause and stop must first appear in that
        // order, and play_video is logged only once.
        assertEquals(listOf("play_video", "pause_video", "stop_video"), events.map { it.name }.distinct())
        assertEquals(1, events.count { it.name == "play_video" })
    }

    @Test
    fun pauseNearEndTracksCompletionThenNothingMore() {
        val c = Robolectric.buildActivity(VideoActivity::class.java, intent("f3")).setup()
        val a = c.get()
        ready(a)
        assertTrue(Host.idleUntil { bus == listOf("Refresh") })
        assertEquals(0L, resume("f3"))
        // Pausing at 250 s must count as completion: bus receives "completion" between two
        // refreshes, and the stored position becomes -1.
        player(a).seekTo(250_000)
        ready(a)
        c.pause()
        assertTrue(Host.idleUntil { bus.size == 3 })
        assertEquals(listOf("Refresh", "completion", "Refresh"), bus)
        assertEquals(-1L, resume("f3"))
        c.stop()
        // Stopping after completion must post and log nothing more.
        Host.idleUntil(1000) { false }
        assertEquals(3, bus.size)
        assertEquals(-1L, resume("f3"))
        assertEquals("completion", events.last().name)
    }

    @Test
    fun pauseBeforeStreamLoadsIsNoCompletion() {
        val i = intent("f1")
        // The film is fetched while the backend is up and then the backend is stopped. The
        // activity still opens but its stream never loads, so a pause logs only pause_video and
        // posts no bus event.
        BackendStandIn.stop()
        Robolectric.buildActivity(VideoActivity::class.java, i).setup().pause()
        assertEquals(listOf("pause_video"), events.map { it.name })
        assertTrue(bus.isEmpty())
    }

    @Test
    fun trailerTracksAndLogsNothing() {
        val c = Robolectric.buildActivity(VideoActivity::class.java, intent("f4", trailer = true)).setup()
        ready(c.get())
        // A trailer logs no analytics, posts no events and stores no position.
        c.pause().stop()
        Host.idleUntil(1000) { false }
        assertTrue(events.isEmpty() && bus.isEmpty())
        assertEquals(-1L, resume("f4"))
    }

    @Test
    fun positionKeptAcrossPauseResumeAndSaveRestore() {
        val i = intent("f2", 40)
        val c = Robolectric.buildActivity(VideoActivity::class.java, i).setup()
        ready(c.get())
        c.pause()
        Host.idleUntil(2000) { false }
        // Two seconds spent paused must not move the position away from 40 s.
        c.resume()
        assertEquals(40L, player(c.get()).currentPosition / 1000)

        player(c.get()).seekTo(90_000)
        ready(c.get())
        c.pause().stop().start()
        assertEquals(90L, player(c.get()).currentPosition / 1000)
        // The activity is stopped before saving, matching the order of recent Android versions,
        // where onSaveInstanceState follows onStop.
        c.stop()
        val b = Bundle()
        c.saveInstanceState(b)
        c.destroy()
        // The activity is rebuilt from the saved bundle in lifecycle order and must come back at
        // 90 s.
        val r = Robolectric.buildActivity(VideoActivity::class.java, i).create(b).start().restoreInstanceState(b).postCreate(b).resume()
        assertEquals(90L, player(r.get()).currentPosition / 1000)
    }

    @Test
    fun controlsFollowBarsBackFinishesAndNoVideoFinishes() {
        val a = Robolectric.buildActivity(VideoActivity::class.java, intent("f1")).setup().get()
        val pv = a.findViewById<PlayerView>(R.id.playerView)
        val controls = a.findViewById<View>(R.id.fullscreen_content_controls)
        pv.showController()
        assertTrue(Host.idleUntil { controls.visibility == View.VISIBLE })
        pv.hideController()
        assertEquals(View.GONE, controls.visibility)
        a.findViewById<View>(R.id.back_button).performClick()
        assertTrue(a.isFinishing)

        val none = Intent(getApplication(), VideoActivity::class.java)
        // Without a SelectedVideo extra, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(VideoActivity::class.java, none).create().get().isFinishing)
    }
}
