/*
 * Robolectric test that types queries into SearchActivity's search field against the backend
 * started through Host. Results appear as rows of rcSearch, and each row holds its own rcFilmList;
 * row() reads the first row's inner list and is null until a row exists.
 */
package com.daldezo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tc.interactkit.model.Film

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    @After fun tearDown() = Host.settle()

    @Test
    fun searchShowsMatchesNoResultsClearsAndOpensDetails() {
        Host.startBackend()
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val field = a.findViewById<TextInputLayout>(R.id.search_films).editText!!
        val header = a.findViewById<TextView>(R.id.search_header)
        val list = a.findViewById<RecyclerView>(R.id.rcSearch)
        fun row() = list.getChildAt(0)?.findViewById<RecyclerView>(R.id.rcFilmList)

        field.setText("zzq")
        // A query with no match sets the no-results header with the query filled in and leaves no
        // rows.
        assertTrue(Host.idleUntil { header.text == a.getString(R.string.no_search_results, "zzq") })
        assertEquals(0, list.adapter!!.itemCount)

        field.setText("the")
        // "the" gives one row of two films; the first is titled "The Quiet Harbour" in its
        // thumbnail's content description.
        assertTrue(Host.idleUntil { row()?.childCount == 2 })
        assertEquals(a.getString(R.string.search_results, "the"), header.text)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("The Quiet Harbour", row()!!.getChildAt(0).findViewById<View>(R.id.thumbnail).contentDescription)

        field.setText("lost")
        // The field is cleared right after typing "lost". After the wait, the header must be empty
        // and no rows may show, so a late result for "lost" must not be displayed.
        field.setText("")
        Host.idleUntil(1500) { false }
        assertEquals("", header.text.toString())
        assertEquals(0, list.adapter!!.itemCount)

        field.setText("lost")
        // "lost" alone gives one film, f3. Tapping it opens f3 in DetailsActivity and finishes the
        // search.
        assertTrue(Host.idleUntil { row()?.childCount == 1 })
        row()!!.getChildAt(0).findViewById<View>(R.id.thumbnail).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailsActivity::class.java.name, next.component!!.className)
        assertEquals("f3", (next.getSerializableExtra("SelectedVideo") as Film).filmid)
        assertTrue(a.isFinishing)
    }
}
