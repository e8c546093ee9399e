/*
 * Searches films as the user types and shows the matches as one unnamed group in a list. Each text
 * change in the input calls MovieList.searchMovie, whose callback passes the returned array to
 * searchResult, which refills the adapter and sets the header. The searchText field is shared by
 * the listener and the callback: it holds the latest query, which is used both to discard stale
 * replies and to fill the header text. Tapping a result opens DetailsActivity with that film and
 * closes this screen.
 */
package com.daldezo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

import tc.interactkit.Const
import tc.interactkit.OnItemClickListener
import tc.interactkit.model.Film
import tc.interactkit.model.FilmList
import tc.interactkit.widget.MovieList

class SearchActivity: Activity() {

    /**
     * Starts empty; its contents are only ever replaced as a whole, by searchResult or by the
     * clearing branch, and each replacement is followed by notifyDataSetChanged.
     */
    private val searchAdapter = GenreListAdapter(ArrayList())
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            finish()
        }

        searchAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, film: Film, position: Int) {
                val intent = Intent(applicationContext, DetailsActivity::class.java)
                intent.putExtra(Const.SelectedVideo, film)
                startActivityForResult(intent, 1000)
                // Because this screen is closed right after the launch, pressing back from the
                // details screen skips the search screen.
                finish()
            }
        })

        val searchFilms = findViewById<RecyclerView>(R.id.rcSearch)
        searchFilms.adapter = searchAdapter

        val searchFilmsText = findViewById<TextInputLayout>(R.id.search_films)
        searchFilmsText.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every keystroke starts a new search; results of an older query that arrive later are
            // dropped.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any exception thrown while starting a search or clearing the list is recorded
                // with Crashlytics instead of crashing the activity.
                try {
                    if (!(s.isNullOrEmpty())) {
                        searchText = s.toString()
                        // Captures the text at the moment of the call. For example, if the user
                        // types "ab" right after "a", the reply for "a" sees searchText "ab" and
                        // is ignored.
                        val query = searchText
                        MovieList.searchMovie("U2FsdGVkX1/n2Eginw88JUoSJNDR//mFVF18jAua4B8=", searchText) {
                            if (query == searchText) searchResult(it)
                        }
                    } else {
                        // Resetting searchText means a late reply for the previous query no longer
                        // matches and cannot refill the cleared list.
                        searchText = ""
                        findViewById<TextView>(R.id.search_header).text = ""
                        searchAdapter.clear()
                        searchAdapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        })

    }

    /**
     * A null or empty array only sets the no-results header. Otherwise every film goes into a
     * single FilmList with an empty genre, so the genre-grouped adapter shows them as one group.
     */
    fun searchResult(data: Array<Film>?) {
        searchAdapter.clear()
        if ((data != null) && data.any()) {
            findViewById<TextView>(R.id.search_header).text =
                getString(R.string.search_results, searchText)
            val filmGenre = FilmList()
            filmGenre.genre = ""
            filmGenre.movies = data
            searchAdapter.addItems(arrayOf(filmGenre))
        } else {
            findViewById<TextView>(R.id.search_header).text =
                getString(R.string.no_search_results, searchText)
        }
        // Runs in both branches, because the adapter was already cleared even when nothing was
        // found.
        searchAdapter.notifyDataSetChanged()
    }
}
