/*
 * Drives DetailsActivity under Robolectric against the backend started by Host.startBackend, with
 * sign-in, analytics events and the payment checkout set by the test. Each test starts the screen
 * with a film fetched from the same API the app calls. It then waits with Host.idleUntil for
 * network answers before checking views, started activities and backend state. tearDown settles
 * in-flight calls, so late answers cannot reach the next test.
 */
package com.daldezo

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.AuthUI
import com.google.firebase.analytics.FirebaseAnalytics.Companion.events
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.razorpay.Checkout
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import tc.interactkit.Util
import tc.interactkit.model.Activity
import tc.interactkit.model.MessageEvent
import tc.interactkit.model.Video
import tc.interactkit.service.ApiService

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest {
    private val key = "U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8="
    private val api = ApiService.create("https://api.videoportal.example:5050/v1.0/")
    /**
     * A fresh random user per test instance keeps positions and subscriptions tracked by earlier
     * tests from matching this one.
     */
    private val user = UUID.randomUUID().toString()

    @After fun tearDown() = Host.settle()

    /**
     * Every test starts signed out, with the checkout set not to pay and no recorded checkout
     * options or analytics events. The random id serves as both user id and device id.
     */
    @Before fun setUp() {
        Host.startBackend()
        FirebaseAuth.getInstance().signOut()
        Checkout.payNext = false
        Checkout.lastOptions = null
        events.clear()
        Util.setUserId(user)
        // subscribed() passes the same id in the token and device-id slots of
        // validateSubscription.
        Util.setDeviceId(user)
    }

    /**
     * The film extra is the backend's own record for id, fetched synchronously, so the activity
     * starts with the data the app would pass.
     */
    private fun start(id: String) = Robolectric.buildActivity(DetailsActivity::class.java,
        Intent(getApplication(), DetailsActivity::class.java).putExtra("SelectedVideo", api.getFilm(key, id).execute().body()!!.data)).setup().get()

    private fun DetailsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun DetailsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun DetailsActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits for the next started activity, checks that it is VideoActivity and returns its Video.
     * Taking nextStartedActivity consumes the intent, so the next call sees the following launch.
     */
    private fun DetailsActivity.played(): Video {
        assertTrue(Host.idleUntil { shadowOf(this).peekNextStartedActivity() != null })
        val i = shadowOf(this).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, i.component!!.className)
        return i.getSerializableExtra("SelectedVideo") as Video
    }

    /**
     * Records a stop_video event at pos for this user directly through the API; the screen later
     * offers it as the resume position.
     */
    private fun track(id: String, pos: Long) =
        assertTrue(api.trackEvent(key, "stop_video", Activity(filmid = id, episodeid = "0", position = pos, userid = user)).execute().isSuccessful)

    private fun subscribed(id: String) = api.validateSubscription(key, user, user, id).execute().body()!!.valid

    @Test
    fun freeFilmShowsDetailsAndPlaysFromStartAfterFailedAd() {
        val a = start("f1")
        // Nothing starts on its own when a free film opens. Only the play click launches the
        // player, at position 0 and not as a trailer.
        assertNull(shadowOf(a).peekNextStartedActivity())
        a.click(R.id.action_play)
        val v = a.played()
        assertEquals("https://videohost.example:5050/m/f1.m3u8", v.videoUrl)
        assertEquals(0L, v.position)
        assertFalse(v.isTrailer)
        assertEquals("The Quiet Harbour", a.text(R.id.film_title))
        assertEquals("A fisher's daughter keeps the old lighthouse burning.", a.text(R.id.film_desc))
        assertTrue(a.shown(R.id.layout_subscribed) && !a.shown(R.id.layout_subscription) && !a.shown(R.id.action_resume))
        // The banner loads asynchronously, so the test waits until it holds a bitmap.
        assertTrue(Host.idleUntil { a.findViewById<ImageView>(R.id.banner_image).drawable is BitmapDrawable })
    }

    @Test
    fun resumeFromTrackedPositionHiddenOnCompletionAskedAgainOnRefresh() {
        track("f2", 120)
        val a = start("f2")
        assertTrue(Host.idleUntil { a.shown(R.id.action_resume) })
        a.click(R.id.action_resume)
        // Resume carries the tracked 120 with resume set, while plain play starts at 0.
        assertEquals(120L to true, a.played().run { position to resume })
        a.click(R.id.action_play)
        assertEquals(0L, a.played().position)

        // A completion event hides resume at once. Tracking position 3 and posting Refresh brings
        // resume back, but its click then plays from 0, not 3.
        EventBus.getDefault().post(MessageEvent("completion"))
        assertFalse(a.shown(R.id.action_resume))
        track("f2", 3)
        EventBus.getDefault().post(MessageEvent("Refresh"))
        assertTrue(Host.idleUntil { a.shown(R.id.action_resume) })
        a.click(R.id.action_resume)
        assertEquals(0L, a.played().position)
    }

    @Test
    fun premiumShowsPaymentWithPriceUnlessSignedInAndPaidAndPlaysTrailer() {
        val a = start("p1")
        // The pay button text is the pay_and_watch string formatted with the price 49 that the
        // backend gives for p1.
        assertTrue(Host.idleUntil { a.text(R.id.but_pay) == a.getString(R.string.pay_and_watch, 49) && a.shown(R.id.but_pay) })
        assertTrue(a.shown(R.id.layout_subscription) && !a.shown(R.id.layout_subscribed))
        // On an unpaid premium film, both play and trailer start the trailer stream flagged as a
        // trailer.
        for (b in listOf(R.id.action_play, R.id.play_trailer)) {
            a.click(b)
            val v = a.played()
            assertEquals("https://videohost.example:5050/m/p1-trailer.m3u8", v.videoUrl)
            assertTrue(v.isTrailer)
        }

        // Signing in does not by itself subscribe: a second screen for p1 still shows payment.
        FirebaseAuth.getInstance().signIn(FirebaseUser(user))
        val b = start("p1")
        assertTrue(Host.idleUntil { b.shown(R.id.but_pay) })
        assertTrue(b.shown(R.id.layout_subscription) && !b.shown(R.id.layout_subscribed))
    }

    @Test
    fun paymentSignsInCreatesOrderFailsThenPaysAndSubscribes() {
        val a = start("p2")
        assertTrue(Host.idleUntil { a.shown(R.id.but_pay) })
        // Clicking pay while signed out first starts the sign-in flow for a result.
        a.click(R.id.but_pay)
        val signIn = shadowOf(a).nextStartedActivityForResult
        assertEquals(AuthUI.SIGN_IN, signIn.intent.action)
        FirebaseAuth.getInstance().signIn(FirebaseUser(user, "Asha", "asha@example.com", "+911234567890"))
        // Returning RESULT_OK with a signed-in user moves on to order creation, which opens the
        // checkout with the options recorded by it.
        shadowOf(a).receiveResult(signIn.intent, RESULT_OK, null)
        assertTrue(Host.idleUntil { Checkout.lastOptions != null })
        // The checkout's order_id is built from the backend order id kept in a.orderId, and the
        // amount for p2 is 99.
        assertEquals("order_standin_" + a.orderId, Checkout.lastOptions!!.getString("order_id"))
        assertEquals(99, Checkout.lastOptions!!.getInt("amount"))
        // With payNext false, the checkout ends without payment: the payment layout stays and the
        // backend reports no subscription.
        assertTrue(Host.idleUntil(2000) { a.shown(R.id.layout_subscription) })
        assertFalse(a.shown(R.id.layout_subscribed) || subscribed("p2"))

        // With payNext true the same click pays, the order is updated, and the screen switches to
        // play options backed by a subscription the backend confirms.
        Checkout.payNext = true
        a.click(R.id.but_pay)
        assertTrue(Host.idleUntil { a.shown(R.id.layout_subscribed) })
        assertFalse(a.shown(R.id.layout_subscription))
        assertTrue(subscribed("p2"))
        a.click(R.id.action_play)
        assertFalse(a.played().isTrailer)

        // A fresh screen for p2 now reads the subscription and opens in the subscribed layout.
        val b = start("p2")
        assertTrue(Host.idleUntil { b.shown(R.id.layout_subscribed) })
    }

    @Test
    fun seriesShowsFirstEpisodeAndTappedEpisodeLogged() {
        val a = start("s1")
        val shorts = a.findViewById<RecyclerView>(R.id.rcShorts)
        // Waits until the three episodes are listed, at least two rows are laid out so row 1 can
        // be tapped, and Rooftops, the first episode, is shown.
        assertTrue(Host.idleUntil { shorts.adapter?.itemCount == 3 && shorts.childCount > 1 && a.text(R.id.film_title) == "Rooftops" })
        // Events are cleared so only the tap is counted; its event carries the second episode's
        // id, 2.
        events.clear()
        shorts.getChildAt(1).findViewById<View>(R.id.thumbnail).performClick()
        assertEquals("Night Bus", a.text(R.id.film_title))
        assertEquals("Episode 2: the last bus takes a detour.", a.text(R.id.film_desc))
        assertEquals(listOf("view_details"), events.map { it.name })
        assertEquals("2", events[0].params!!.getString("episode_id"))
    }

    @Test
    fun shareOpensChooserWithShortLinkPerEpisodeAndBannerUri() {
        val a = start("s1")
        val shorts = a.findViewById<RecyclerView>(R.id.rcShorts)
        // share() waits for the banner bitmap, because the shared image is taken from it. It then
        // checks that the chooser wraps a send intent with a content URI from the app's provider
        // and text of title and short link split by a blank line.
        fun share(title: String): String {
            assertTrue(Host.idleUntil { a.findViewById<ImageView>(R.id.banner_image).drawable is BitmapDrawable })
            a.click(R.id.share_details)
            assertTrue(Host.idleUntil { shadowOf(a).peekNextStartedActivity() != null })
            val c = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, c.action)
            val s = c.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val uri = s.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content", uri.scheme)
            assertEquals("com.daldezo.provider", uri.authority)
            val (t, link) = s.getStringExtra(Intent.EXTRA_TEXT)!!.split("\n\n")
            assertEquals(title, t)
            assertTrue(link.startsWith("https://videoportal-links.example/"))
            return link
        }
        assertTrue(Host.idleUntil { shorts.adapter?.itemCount == 3 && shorts.childCount > 1 })
        val first = share("Rooftops")
        shorts.getChildAt(1).findViewById<View>(R.id.thumbnail).performClick()
        // Each episode gets its own short link, so sharing the second episode yields a different
        // link.
        assertNotEquals(first, share("Night Bus"))
    }
}
