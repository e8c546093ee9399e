/*
 * Checks that ContentActivity loads the HTML asset named by the SelectedHTML extra, shows the
 * version label only on the About page, and closes on back.
 */
package com.daldezo

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {
    @Test
    fun aboutShowsVersionAndTermsHideItAndBackCloses() {
        // Each pair gives the page name and the expected visibility of app_version: About shows
        // it, TandC hides it.
        for ((page, label) in listOf("About" to View.VISIBLE, "TandC" to View.GONE)) {
            val a = Robolectric.buildActivity(ContentActivity::class.java,
                Intent().putExtra("SelectedHTML", page)).setup().get()
            val version = a.findViewById<TextView>(R.id.app_version)
            assertEquals(label, version.visibility)
            val file = if (label == View.VISIBLE) "about.html" else "tandc.html"
            assertEquals("file:///android_asset/$file", shadowOf(a.findViewById<WebView>(R.id.web_content)).lastLoadedUrl)
            // Opening the asset throws if the loaded file is missing from the assets, which fails
            // the test.
            a.assets.open(file).close()
            // The label joins the version string resource and VERSION_NAME with a single space.
            if (label == View.VISIBLE) assertEquals("${a.getString(R.string.version)} ${BuildConfig.VERSION_NAME}", version.text)
            a.findViewById<View>(R.id.back_button).performClick()
            assertTrue(a.isFinishing)
        }
    }
}
