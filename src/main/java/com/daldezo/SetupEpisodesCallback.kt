/*
 * Handles the episode list of a series film. A successful, non-empty answer fills rcShorts through
 * a FilmListAdapter and shows the first episode's details. An empty, unsuccessful or failed answer
 * falls back to setupDetails(null). Tapping an episode both shows its details and logs the view
 * through logViewDetails.
 */
package com.daldezo

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import tc.interactkit.OnItemClickListener
import tc.interactkit.Params
import tc.interactkit.model.Film
import tc.interactkit.model.Response
import tc.interactkit.service.ApiService

/**
 * Fills rcShorts with the series' episodes and shows the first one; a tap shows that episode. With no
 * episodes the activity gets setupDetails(null).
 */
class SetupEpisodesCallback(
    private val activity: DetailsActivity,
    private val movie: Film
) : Callback<Response<Film>> {

    override fun onResponse(call: Call<Response<Film>>, response: retrofit2.Response<Response<Film>>) {
        val episodes = if (response.isSuccessful) response.body()?.data else null
        // Null covers both an HTTP failure and a missing body, so a single check handles those
        // together with an empty list.
        if (episodes.isNullOrEmpty()) {
            activity.setupDetails(null)
            return
        }
        val adapter = FilmListAdapter(ArrayList())
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, film: Film, position: Int) {
                activity.setupDetails(film)
                activity.logViewDetails(film)
            }
        })
        activity.findViewById<RecyclerView>(R.id.rcShorts).adapter = adapter
        // Indexing episodes[0] cannot fail here, because the empty case returned above.
        adapter.addItems(episodes)
        activity.setupDetails(episodes[0])
    }

    override fun onFailure(call: Call<Response<Film>>, t: Throwable) {
        // The film id is set as a custom key before recording, so the crash report shows which
        // series failed to load its episodes.
        FirebaseCrashlytics.getInstance().setCustomKey(Params.FILM_ID, movie.filmid)
        FirebaseCrashlytics.getInstance().recordException(t)
        activity.setupDetails(null)
    }
}
