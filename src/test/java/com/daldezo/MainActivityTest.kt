package com.daldezo

import android.app.AlertDialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun unreachableBackendShowsNetworkErrorAndTryAgainLoads() {
        BackendStandIn.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.network_error), shadowOf(dialog).message)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filmList).visibility)

        Host.startBackend()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.idleUntil { activity.findViewById<RecyclerView>(R.id.rcGenreList).adapter?.itemCount == 3 })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.filmList).visibility)
    }
}
