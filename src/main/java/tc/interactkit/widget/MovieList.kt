/*
 * Fetches film listings from a remote movie service and logs film-detail views to Firebase. Each
 * loader builds its own API service, enqueues an asynchronous Retrofit call carrying the caller's
 * API key, and passes the reply's data to the supplied callback. The loaders return at once, and
 * results arrive later through Retrofit's callback. Transport failures are recorded in
 * Crashlytics. The object keeps no state of its own; the only shared pieces are the Firebase
 * singletons.
 */
package tc.interactkit.widget

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import tc.interactkit.Events
import tc.interactkit.Params
import tc.interactkit.Util
import tc.interactkit.model.Film
import tc.interactkit.model.FilmList
import tc.interactkit.model.Identifier
import tc.interactkit.model.Response
import tc.interactkit.model.SimpleResponse
import tc.interactkit.service.ApiService

/**
 * Holds no fields, and each loader creates a fresh service for the same base address, so a change
 * of endpoint has to be made in every loader.
 */
object MovieList {

    /**
     * Sends an Analytics event with the film id and title, then tags Crashlytics with the film id.
     * With a null context nothing is logged, because Analytics needs a context to obtain its
     * instance.
     */
    fun logViewDetails(context: Context?, film: Film) {
        context?.let {
            val bundle = Bundle().apply {
                putString(Params.FILM_ID, film.filmid)
                putString(Params.TITLE, film.title)
                val episodeId = film.episodeid
                // The episode id is added only when it is non-null and non-empty, so a plain movie
                // sends no episode key at all instead of an empty one.
                if (!episodeId.isNullOrEmpty()) putString(Params.EPISODE_ID, episodeId)
            }

            // Firebase event
            FirebaseAnalytics.getInstance(it).logEvent(Events.ViewDetails, bundle)

            // A Crashlytics custom key stays set for later reports, so a crash after viewing film
            // A carries A's id until another view overwrites it.
            FirebaseCrashlytics.getInstance().setCustomKey(Params.FILM_ID, film.filmid)
        }
    }

    /**
     * Requests recommendations for the current user: the id from Util.getUserId() is wrapped in an
     * Identifier and sent with the key, and the reply arrives as an array of FilmList groups.
     */
    fun loadRecommendation(API_KEY: String, callback: (Array<FilmList>?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.getRecommendation(API_KEY, Identifier(Util.getUserId())).enqueue(object : Callback<Response<FilmList>> {
            override fun onResponse(call: Call<Response<FilmList>>, response: retrofit2.Response<Response<FilmList>>) {
                if (response.isSuccessful) {
                    // On a successful reply with an empty body, body() is null, so the callback
                    // can receive null here as well as on failure.
                    callback(response.body()?.data)
                }
            }
            // A transport failure is recorded and calls back with null.
            override fun onFailure(call: Call<Response<FilmList>>, t: Throwable) {
                // Crashlytics log
                FirebaseCrashlytics.getInstance().recordException(t)
                callback(null)
            }
        })
    }

    /**
     * Fetches the genre listing using only the API key, with the same FilmList array shape and the
     * same null handling as the recommendation loader.
     */
    fun loadGenreList(API_KEY: String, callback: (Array<FilmList>?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.getFilmList(API_KEY).enqueue(object : Callback<Response<FilmList>> {
            override fun onResponse(call: Call<Response<FilmList>>, response: retrofit2.Response<Response<FilmList>>) {
                if (response.isSuccessful) callback(response.body()?.data)
            }
            // A transport failure also calls back with null, so callers can leave a loading state.
            override fun onFailure(call: Call<Response<FilmList>>, t: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(t)
                callback(null)
            }
        })
    }

    /**
     * Fetches the latest listing and follows the same request, success and failure pattern as
     * loadGenreList.
     */
    fun loadLatest(API_KEY: String, callback: (Array<FilmList>?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.getLatest(API_KEY).enqueue(object : Callback<Response<FilmList>> {
            override fun onResponse(call: Call<Response<FilmList>>, response: retrofit2.Response<Response<FilmList>>) {
                if (response.isSuccessful) {
                    callback(response.body()?.data)
                }
            }
            override fun onFailure(call: Call<Response<FilmList>>, t: Throwable) {
                // Crashlytics log
                FirebaseCrashlytics.getInstance().recordException(t)
                callback(null)
            }
        })
    }

    /**
     * The banner reply uses the same Response wrapper but carries single films rather than
     * FilmList groups.
     */
    fun loadBanner(API_KEY: String, callback: (Array<Film>?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.getBanner(API_KEY).enqueue(object : Callback<Response<Film>> {
            override fun onResponse(call: Call<Response<Film>>, response: retrofit2.Response<Response<Film>>) {
                if (response.isSuccessful) {
                    callback(response.body()?.data)
                }
            }
            override fun onFailure(call: Call<Response<Film>>, t: Throwable) {
                // Crashlytics log
                FirebaseCrashlytics.getInstance().recordException(t)
                callback(null)
            }
        })
    }

    /**
     * The search text is sent exactly as given, with no trimming or encoding done here, and
     * matching films come back as an array.
     */
    fun searchMovie(API_KEY: String, searchText: String, callback: (Array<Film>?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.searchMovie(API_KEY, searchText).enqueue(object : Callback<Response<Film>> {
            override fun onResponse(call: Call<Response<Film>>, response: retrofit2.Response<Response<Film>>) {
                if (response.isSuccessful) {
                    callback(response.body()?.data)
                }
            }
            override fun onFailure(call: Call<Response<Film>>, t: Throwable) {
                // Crashlytics log
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    /**
     * A single film arrives in a SimpleResponse, whose data is one Film rather than an array.
     */
    fun getMovie(API_KEY: String, movieId: String, callback: (Film?) -> Unit) {
        val apiService = ApiService.create("https://api.movies-service.example:5050/v1.0/")
        apiService.getFilm(API_KEY, movieId).enqueue(object : Callback<SimpleResponse<Film>> {
            override fun onResponse(call: Call<SimpleResponse<Film>>, response: retrofit2.Response<SimpleResponse<Film>>) {
                if (response.isSuccessful) {
                    callback(response.body()?.data)
                }
            }
            override fun onFailure(call: Call<SimpleResponse<Film>>, t: Throwable) {
                // Crashlytics log
                FirebaseCrashlytics.getInstance().recordException(t)
                // A transport failure gives null, the same value an empty body gives.
                callback(null)
            }
        })
    }
}
