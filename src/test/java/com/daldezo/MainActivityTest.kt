/*
 * Checks MainActivity's home screen under Robolectric at a wide 1300dp width. It covers catalogue
 * rows and the banner loaded from the backend, the kept device and user ids, and the notification
 * channels. It also covers the network-error dialog with retry, the back and exit dialog, deep
 * links and the toolbar menu. Films are identified through the ids map from each thumbnail's
 * content description, so rows read as short lines such as "Comedy: f3 f4". Every test begins
 * signed out with the backend running, and tearDown settles pending calls and image loads.
 */
package com.daldezo

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendStandIn
import tc.interactkit.Util
import tc.interactkit.model.Activity
import tc.interactkit.service.ApiService
import tc.interactkit.widget.MovieList

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1300dp")
class MainActivityTest {
    /**
     * Maps each title shown as a thumbnail's content description to its film id; a title missing
     * from the map prints as null.
     */
    private val ids = mapOf("The Quiet Harbour" to "f1", "Monsoon Letters" to "f2", "The Lost Bicycle" to "f3",
        "Midnight Chai" to "f4", "Shadow Ledger" to "p1", "Glass Orchard" to "p2", "City Lights Diaries" to "s1")

    @After fun tearDown() = Host.settle()

    @Before
    fun setUp() {
        FirebaseAuth.getInstance().signOut()
        Host.startBackend()
    }

    /**
     * A non-null link becomes the intent's data, which is how deep links reach the activity.
     */
    private fun start(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent().setData(link?.let { Uri.parse(it) })).setup().get()

    /**
     * Only laid-out children are read, so a row's string lists the films on screen, not the whole
     * adapter.
     */
    private fun films(v: View) = (v as RecyclerView).run {
        (0 until childCount).joinToString(" ") { ids[getChildAt(it).findViewById<View>(R.id.thumbnail).contentDescription].toString() }
    }

    private fun rows(a: MainActivity, vararg id: Int) = id.flatMap { i ->
        a.findViewById<RecyclerView>(i).run { (0 until childCount).map { getChildAt(it) } }
            .map { it.findViewById<TextView>(R.id.title).text.toString() + ": " + films(it.findViewById(R.id.rcFilmList)) }
    }

    /**
     * Home counts as loaded once the three sections lay out five rows in all: Latest, Recommended
     * and three genres.
     */
    private fun loaded(a: MainActivity) = Host.idleUntil { rows(a, R.id.rcLatest, R.id.rcRecommendation, R.id.rcGenreList).size == 5 }

    @Test
    fun homeShowsCatalogKeepsIdsAdvancesBannerAndOpensFilms() {
        val a = start()
        assertTrue(loaded(a))
        assertEquals(listOf("Latest: p2 f4 s1 f1", "Recommended for you: f1 f2 f3 f4 p1 p2 s1",
            "Drama: f1 f2 p2 s1", "Comedy: f3 f4", "Thriller: p1 p2 f2"),
            rows(a, R.id.rcLatest, R.id.rcRecommendation, R.id.rcGenreList))
        // Both ids are saved in the DaldeZo preferences, match what Util reports, and stay the
        // same after a second start.
        val prefs = a.getSharedPreferences("DaldeZo", 0)
        val kept = listOf(prefs.getString("device_id", "")!!, prefs.getString("user_id", "")!!)
        assertTrue(kept.all { it.isNotBlank() })
        assertEquals(kept, listOf(Util.getDeviceId(), Util.getUserId()))
        start()
        assertEquals(kept, listOf(Util.getDeviceId(), Util.getUserId()))
        // The home screen creates exactly these three notification channels.
        assertEquals(setOf("new_release", "new_announcement", "new_events"),
            a.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet())

        val banner = a.findViewById<RecyclerView>(R.id.bannerView)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.indicator).visibility)
        assertEquals(3, banner.adapter!!.itemCount)
        // Idling the main looper by 0, 7, 5 and 5 seconds steps the banner through f1, p1 and s1
        // and back to f1. So it advances on a timer and wraps after its three films.
        assertEquals(listOf("f1", "p1", "s1", "f1"), listOf(0L, 7, 5, 5).map {
            shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(it)); films(banner) })

        val comedy = a.findViewById<RecyclerView>(R.id.rcGenreList).getChildAt(1).findViewById<RecyclerView>(R.id.rcFilmList)
        // A banner film and the second comedy film each open DetailsActivity carrying that film.
        for ((v, f) in listOf(banner.getChildAt(0) to "f1", comedy.getChildAt(1) to "f4")) {
            v.findViewById<View>(R.id.thumbnail).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(DetailsActivity::class.java.name, i.component!!.className)
            assertEquals(f, (i.getSerializableExtra("SelectedVideo") as tc.interactkit.model.Film).filmid)
        }
    }

    @Test
    fun unreachableBackendShowsNetworkErrorAndTryAgainLoads() {
        // With the backend stopped, loading fails, network_error appears in a dialog and filmList
        // is hidden.
        BackendStandIn.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).message)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filmList).visibility)
        var none = false
        // loadRecommendation reports null to its callback while the backend is unreachable.
        MovieList.loadRecommendation("k") { none = it == null }
        assertTrue(Host.idleUntil { none })

        Host.startBackend()
        // After the backend restarts, the dialog's positive button reloads, filling three genres
        // and showing the list again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { activity.findViewById<RecyclerView>(R.id.rcGenreList).adapter?.itemCount == 3 })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.filmList).visibility)
    }

    @Test
    fun backClosesAtOnceOnErrorAndAsksToExitOnLoadedHome() {
        BackendStandIn.stop()
        val failed = start()
        assertTrue(Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val error = ShadowAlertDialog.getLatestAlertDialog()
        // On the error screen, back finishes at once without a new dialog, so the latest dialog is
        // still the error one.
        failed.onBackPressed()
        assertTrue(failed.isFinishing)
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog())

        Host.startBackend()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        assertTrue(loaded(a) && Host.idleUntil { a.findViewById<RecyclerView>(R.id.bannerView).adapter != null })
        // On a loaded home, back asks to exit: the negative button keeps the activity and the
        // positive one finishes it.
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            assertFalse(a.isFinishing)
            a.onBackPressed()
            val exit = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("${a.getString(R.string.exit_app)} ${a.getString(R.string.app_name)}", shadowOf(exit).title)
            exit.getButton(button).performClick()
            // Idling lets the button's dismissal and its result run before the next check.
            shadowOf(a.mainLooper).idle()
        }
        assertTrue(a.isFinishing)
        // After destroy, eight seconds of idling leave nothing scheduled on the main looper, so no
        // repeating task outlives the activity.
        c.destroy()
        shadowOf(a.mainLooper).idleFor(Duration.ofSeconds(8))
        assertEquals(Duration.ZERO, shadowOf(a.mainLooper).nextScheduledTaskTime)
    }

    @Test
    fun deepLinkOpensDetailsOrPlayer() {
        // Each query picks a screen: id alone opens details, watch=true opens the player on the
        // film's stream, and s1 opens the player on the s1e1 stream.
        for ((q, screen, extra) in listOf(
            Triple("id=f1", DetailsActivity::class.java, "filmid=f1,"),
            Triple("id=f1&watch=true", VideoActivity::class.java, "videoUrl=https://videohost.example:5050/m/f1.m3u8,"),
            Triple("id=s1", VideoActivity::class.java, "videoUrl=https://videohost.example:5050/m/s1e1.m3u8,"))) {
            val a = start("https://clips-links.example/movies?$q")
            assertTrue(Host.idleUntil { shadowOf(a).peekNextStartedActivity() != null })
            val i = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, i.component!!.className)
            // The extra is matched through its toString, so only the named field is checked.
            assertTrue(i.getSerializableExtra("SelectedVideo").toString().contains(extra))
        }
    }

    @Test
    fun menuOpensScreensAndProfileResultReloadsRecommendations() {
        val a = start()
        assertTrue(loaded(a))
        val menu = a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.topAppBar).menu
        // Each menu item opens its screen; only the two content pages pass SelectedHTML, as About
        // or TandC.
        for ((item, screen, html) in listOf(Triple(R.id.search, SearchActivity::class.java, null),
            Triple(R.id.tandc, ContentActivity::class.java, "TandC"), Triple(R.id.about, ContentActivity::class.java, "About"),
            Triple(R.id.profile, ProfileActivity::class.java, null))) {
            assertTrue(menu.performIdentifierAction(item, 0))
            // peek leaves the intent in place, so the last one, for ProfileActivity, is still
            // there to answer below.
            val i = shadowOf(a).peekNextStartedActivity()
            assertEquals(screen.name, i.component!!.className)
            assertEquals(html, i.getStringExtra("SelectedHTML"))
        }
        // A new user signs in with a photo and has f2 played, so the reloaded recommendations are
        // expected without f2.
        val uid = UUID.randomUUID().toString()
        FirebaseAuth.getInstance().signIn(FirebaseUser(uid, photoUrl = Uri.parse("https://videohost.example:5050/m/u.png")))
        assertTrue(ApiService.create("https://api.example:5050/v1.0/")
            .trackEvent("k", "play_video", Activity(filmid = "f2", episodeid = "0", userid = uid)).execute().isSuccessful)
        // Returning the profile intent with RESULT_OK makes the screen take the signed-in uid as
        // user id and reload recommendations.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, RESULT_OK, null)
        assertEquals(uid, Util.getUserId())
        assertTrue(Host.idleUntil { rows(a, R.id.rcRecommendation) == listOf("Recommended for you: f1 f3 f4 p1 p2 s1") })
        // The profile menu icon then changes to a drawable 100 pixels wide.
        assertTrue(Host.idleUntil { menu.findItem(R.id.profile).icon!!.intrinsicWidth == 100 })
    }
}
