/*
 * Declares the Retrofit HTTP endpoints for films, subscriptions, devices, orders, activity events,
 * recommendations and search, plus a factory that builds a working client. Every method sends the
 * apikey header. The user-scoped subscription validation, logout and order calls also send an
 * authorization token, and most device-bound calls add instanceid. Each method returns a Call, so
 * nothing goes over the network until the caller executes or enqueues it. Bodies are encoded and
 * decoded with Gson into the Response or SimpleResponse wrappers.
 */
package tc.interactkit.service

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

import tc.interactkit.model.Activity
import tc.interactkit.model.Device
import tc.interactkit.model.Film
import tc.interactkit.model.FilmList
import tc.interactkit.model.Identifier
import tc.interactkit.model.Order
import tc.interactkit.model.Response
import tc.interactkit.model.SimpleResponse
import tc.interactkit.model.Subscription

interface ApiService {

    @GET("movies/latest")
    fun getLatest(
            @Header("apikey") apikey: String
    ): Call<Response<FilmList>>

    @GET("movies/list")
    fun getFilmList(
            @Header("apikey") apikey: String
    ): Call<Response<FilmList>>

    /**
     * movieId fills a path segment and is URL-encoded by Retrofit before the request is sent.
     */
    @GET("movie/{movieId}")
    fun getFilm(
            @Header("apikey") apikey: String,
            @Path("movieId") movieId: String
    ): Call<SimpleResponse<Film>>

    /**
     * Unlike validateSubscription below, this call takes no film id and decodes into Response of
     * Film rather than one Subscription.
     */
    @GET("subscription/validate")
    fun validateSubscriptions(
            @Header("apikey") apikey: String,
            @Header("authorization") token: String,
            @Header("instanceid") deviceId: String
    ): Call<Response<Film>>

    @GET("subscription/validate/{filmid}")
    fun validateSubscription(
            @Header("apikey") apikey: String,
            @Header("authorization") token: String,
            @Header("instanceid") deviceId: String,
            @Path("filmid") filmid:String
    ): Call<SimpleResponse<Subscription>>

    /**
     * This TV variant identifies the caller by instanceid alone and sends no authorization header.
     */
    @GET("subscription/tv/validate/{filmid}")
    fun validateTVSubscription(
            @Header("apikey") apikey: String,
            @Header("instanceid") deviceId: String,
            @Path("filmid") filmid:String
    ): Call<SimpleResponse<Subscription>>

    /**
     * getSubscription also sends only apikey and instanceid, with no token.
     */
    @GET("subscription/movie/{filmid}")
    fun getSubscription(
            @Header("apikey") apikey: String,
            @Header("instanceid") deviceId: String,
            @Path("filmid") filmid:String
    ): Call<SimpleResponse<Subscription>>

    @POST("subscription/logout/me")
    fun logout(
            @Header("apikey") apikey: String,
            @Header("authorization") token: String,
            @Header("instanceid") deviceId: String
    ): Call<SimpleResponse<Subscription>>

    @POST("subscription/logout/other")
    fun logoutOther(
            @Header("apikey") apikey: String,
            @Header("authorization") token: String,
            @Header("instanceid") deviceId: String
    ): Call<SimpleResponse<Subscription>>

    @GET("movies/banner")
    fun getBanner(
            @Header("apikey") apikey: String
    ): Call<Response<Film>>

    @GET("movie/{filmid}/episodes")
    fun getFilmEpisodes(
            @Header("apikey") apikey: String,
            @Path("filmid") filmid:String
    ): Call<Response<Film>>

    /**
     * The event name is chosen by the path, and the Activity is sent as a Gson JSON body with PUT.
     */
    @PUT("activity/{event}")
    fun trackEvent(
            @Header("apikey") apikey: String,
            @Path("event") event: String,
            @Body data: Activity
    ): Call<Response<String>>

    /**
     * Device code generation and validation below are keyed only by the instanceid header.
     */
    @POST("device/generateCode")
    fun getDeviceCode(
            @Header("apikey") apikey: String,
            @Header("instanceid") deviceId: String
    ): Call<SimpleResponse<Device>>

    @POST("device/validate")
    fun validateDevice(
            @Header("apikey") apikey: String,
            @Header("instanceid") deviceId: String
    ): Call<SimpleResponse<Device>>

    /**
     * createOrder uses PUT with token and device id, while updateOrder below uses POST keyed by
     * the order id and sends no instanceid.
     */
    @PUT("order")
    fun createOrder(
        @Header("apikey") apikey: String,
        @Header("authorization") token: String,
        @Header("instanceid") deviceId: String,
        @Body data: Order
    ): Call<SimpleResponse<Order>>

    @POST("order/{id}")
    fun updateOrder(
            @Header("apikey") apikey: String,
            @Header("authorization") token: String,
            @Path("id") id: String,
            @Body data: Order
    ): Call<Response<Order>>

    @POST("movies/recommendation")
    fun getRecommendation(
            @Header("apikey") apikey: String,
            @Body user: Identifier
    ): Call<Response<FilmList>>

    /**
     * Both ids are path segments and the user Identifier is the POST body, and the answer is a
     * single Long inside SimpleResponse.
     */
    @POST("movie/resume/{filmid}/{episodeid}")
    fun canResume(
            @Header("apikey") apikey: String,
            @Path("filmid") filmid:String,
            @Path("episodeid") episodeid:String,
            @Body user: Identifier
    ): Call<SimpleResponse<Long>>

    /**
     * searchText is URL-encoded into the path, so a space becomes %20 instead of starting a query
     * string.
     */
    @GET("movies/search/{searchText}")
    fun searchMovie(
            @Header("apikey") apikey: String,
            @Path("searchText") searchText: String
    ): Call<Response<Film>>

    companion object {
        // Retrofit rejects a base url that does not end in "/", and the relative endpoint paths
        // above are resolved against it.
        fun create(url: String): ApiService {
            val httpClient = OkHttpClient.Builder()
            val timeOut: Long = 30
            httpClient.connectTimeout(timeOut, TimeUnit.SECONDS)
            // With timeOut at 30, the connect timeout is 30 seconds, and the read and write
            // timeouts are 30/2 = 15 seconds each.
            httpClient.readTimeout(timeOut/2, TimeUnit.SECONDS)
            httpClient.writeTimeout(timeOut/2, TimeUnit.SECONDS)

            val retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build()
            // Retrofit returns a generated implementation that turns each annotated method into an
            // HTTP request.
            return retrofit.create(ApiService::class.java)
        }
    }
}
