/*
 * Robolectric tests of ProfileActivity, with the backend started through Host and the shared
 * FirebaseAuth signed out first, so a test has a user only if it calls signIn. text() yields null
 * for any view that is not VISIBLE, so hidden fields are asserted as null. Work that finishes
 * later, such as photo loading, paid-film fetches and token callbacks posted to the main looper,
 * is awaited with Host.idleUntil on a condition.
 */
package com.daldezo

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn
import tc.interactkit.Util
import tc.interactkit.model.Film
import tc.interactkit.model.Order
import tc.interactkit.service.ApiService
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileActivityTest {
    private val auth = FirebaseAuth.getInstance()
    private val uid = UUID.randomUUID().toString()

    @After fun tearDown() = Host.settle()

    @Before
    fun setUp() {
        Host.startBackend()
        // FirebaseAuth is a process-wide singleton, so a user signed in by an earlier test would
        // otherwise still be current.
        auth.signOut()
    }

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    /**
     * Null until user_image holds a BitmapDrawable, so wait conditions on it stay false instead of
     * throwing.
     */
    private fun ProfileActivity.image() = (findViewById<ImageView>(R.id.user_image).drawable as? BitmapDrawable)?.bitmap
    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).run { if (visibility == View.VISIBLE) text.toString() else null }

    @Test
    fun signedInShowsUserAndPaidFilmsAndTapOpensDetails() {
        val api = ApiService.create("https://api.example:5050/v1.0/")
        val key = "U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8="
        // Creates an order for subscription 1 and then sets its paymentId, which gives the user
        // one paid film before the activity opens.
        val order = api.createOrder(key, uid, "", Order(subscriptionid = 1)).execute().body()!!.data
        assertTrue(api.updateOrder(key, uid, order.id, Order(paymentId = "pay")).execute().body()!!.valid)
        auth.signIn(FirebaseUser(uid, "Asha", "asha@mail.example", null, Uri.parse("https://videohost.example:5050/m/u.png")))
        val a = profile()
        // The phone entry is null because this user has no phone number, so that view is not
        // visible.
        assertEquals(listOf("Asha", "asha@mail.example", null, "Sign out"), listOf(R.id.user_name, R.id.user_email, R.id.user_phone, R.id.sign_out).map { a.text(it) })
        // Infix calls bind left to right. The product is shifted right by 8, which leaves 24 RGB
        // bits, and is then or-ed with 255 shl 24 for full alpha. The result is the colour
        // expected at pixel (48, 48).
        val photo = "u.png".hashCode() * -1640531535 ushr 8 or (255 shl 24)
        assertTrue(Host.idleUntil { a.image()?.getPixel(48, 48) == photo })
        val list = a.findViewById<RecyclerView>(R.id.rcFilmList)
        assertTrue(Host.idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        assertEquals(a.getString(R.string.account_type_subscribed), a.text(R.id.txt_account_type))
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.thumbnail).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, next.component!!.className)
        assertEquals("p1", (next.getSerializableExtra("SelectedVideo") as Film).filmid)
        assertTrue(a.isFinishing)
    }

    @Test
    fun noPaidFilmsOrFailingCallShowFreeAccountAndPersonIcon() {
        // This user has only a phone number. The loop runs once with the backend up, where a fresh
        // uid has no paid films, and once with it stopped, where the fetch fails. Both runs must
        // end as a free account.
        auth.signIn(FirebaseUser(uid, phoneNumber = "+911234567890"))
        for (down in listOf(false, true)) {
            if (down) BackendStandIn.stop()
            val a = profile()
            assertEquals(listOf(null, null, "+911234567890"), listOf(R.id.user_name, R.id.user_email, R.id.user_phone).map { a.text(it) })
            assertTrue(Host.idleUntil { a.text(R.id.txt_account_type) == a.getString(R.string.account_type_free) })
            assertEquals(View.GONE, a.findViewById<View>(R.id.rcFilmList).visibility)
            assertTrue(Host.idleUntil { a.image()?.width == 96 })
        }
    }

    @Test
    fun nobodySignedInStartsSignInCancelFinishesAndSuccessShowsUser() {
        val a = profile()
        // With nobody signed in, the activity launches AuthUI's sign-in intent for a result, with
        // request code 123.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(AuthUI.SIGN_IN to 123, req.intent.action to req.requestCode)
        assertEquals(View.GONE, a.findViewById<View>(R.id.sign_out).visibility)
        shadowOf(a).receiveResult(req.intent, RESULT_CANCELED, null)
        assertTrue(a.isFinishing)
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
        // Even with no user, a non-blank user_id must be stored in the "DaldeZo" preferences and
        // must match Util.getUserId().
        val id = a.getSharedPreferences("DaldeZo", 0).getString("user_id", "")!!
        assertTrue(id.isNotBlank() && id == Util.getUserId())

        val b = profile()
        // The user is signed in after b is created but before the result arrives, so b must read
        // the user when it handles RESULT_OK.
        auth.signIn(FirebaseUser(uid, "Ravi"))
        shadowOf(b).receiveResult(shadowOf(b).nextStartedActivityForResult.intent, RESULT_OK, Intent())
        assertEquals(listOf("Ravi", "Sign out"), listOf(b.text(R.id.user_name), b.text(R.id.sign_out)))
        assertTrue(Host.idleUntil { b.text(R.id.txt_account_type) == b.getString(R.string.account_type_free) })
        assertTrue(!b.isFinishing && Util.getUserId() == uid)
    }

    @Test
    fun signOutSignsOutAndFinishes() {
        auth.signIn(FirebaseUser(uid, "Asha"))
        val a = profile()
        a.findViewById<View>(R.id.sign_out).performClick()
        assertTrue(Host.idleUntil { a.isFinishing })
        assertEquals(null, auth.currentUser)
        assertEquals(RESULT_OK, shadowOf(a).resultCode)

        auth.signIn(FirebaseUser(uid))
        // The activity is only created, so the sign-out below comes first. getIdToken checks the
        // current user only when its posted callback runs, so any token that b asks for fails.
        val b = Robolectric.buildActivity(ProfileActivity::class.java).create().get()
        auth.signOut()
        // The condition is never true, so this call only lets queued work run until its limit.
        Host.idleUntil(500) { false }
        assertEquals("", b.text(R.id.txt_account_type))
    }

    @Test
    fun backFinishesOkAndShareAppOpensChooserWithShortLink() {
        auth.signIn(FirebaseUser(uid))
        val a = profile()
        a.findViewById<View>(R.id.share_app).performClick()
        assertTrue(Host.idleUntil { shadowOf(a).peekNextStartedActivity() != null })
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // (?s) lets .+ span the message's line breaks. The link must end in exactly four word
        // characters, which is the length of a SHORT code from FirebaseDynamicLinks.
        assertTrue(text, Regex("(?s).+\n\nhttps://share\\.example/\\w{4}").matches(text))
        a.findViewById<View>(R.id.back_button).performClick()
        assertTrue(a.isFinishing)
        assertEquals(RESULT_OK, shadowOf(a).resultCode)
    }
}
