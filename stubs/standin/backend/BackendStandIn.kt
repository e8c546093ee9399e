// Stands in for the app's video backend (every service host, port 5050, under /v1.0/) and its media
// host: answers from stubs/catalog.json and keeps what is written (positions, orders, paid films) in memory.
package standin.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import tc.interactkit.model.Activity
import tc.interactkit.model.Film
import tc.interactkit.model.FilmList
import tc.interactkit.model.Identifier
import tc.interactkit.model.Order
import tc.interactkit.model.Subscription

object BackendStandIn {
    private class Row(val genre: String, val ids: List<String>)
    private class Catalog(val genres: List<Row>, val latest: List<String>, val banner: List<String>,
        val subscriptions: List<Subscription>, val films: List<Film>, val episodes: Map<String, List<Film>>)

    private val gson = Gson()
    private val invalid = mapOf("valid" to false)
    private lateinit var cat: Catalog
    private var server: HttpsServer? = null
    private val positions = HashMap<Triple<String, String, String>, Long>()
    private val orders = HashMap<String, Order>()
    private val paid = HashMap<String, MutableSet<String>>()

    @Synchronized
    fun start() {
        if (server != null) return
        cat = gson.fromJson(File(System.getProperty("backend.catalog", "stubs/catalog.json")).readText(), Catalog::class.java)
        val pw = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("backend.keystore")).inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 5050), 0)
        } catch (e: BindException) {
            return
        }
        this.server = server
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { handle(it) }
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
    }

    /** Makes the backend unreachable until the next start(); what was written stays. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestURI.rawPath.split("/").drop(1).map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (p[0] == "m") return media(ex, p.last())
        val h = ex.requestHeaders
        val answer = if (p[0] != "v1.0") null else if (h.getFirst("apikey") == null) 401 to invalid
            else synchronized(this) { api(p.drop(1), h.getFirst("authorization") ?: "", body) }?.let { 200 to it }
        send(ex, answer?.first ?: 404, "application/json", gson.toJson(answer?.second ?: invalid).toByteArray())
    }

    private fun api(p: List<String>, user: String, body: String): Any? {
        fun at(vararg s: String) = s.size == p.size && s.indices.all { s[it] == "*" || s[it] == p[it] }
        return when {
            at("movies", "list") -> ok(cat.genres.mapIndexed { i, g -> FilmList(g.genre, i + 1, false, films(g.ids)) })
            at("movies", "latest") -> ok(listOf(FilmList("Latest", 1, false, films(cat.latest))))
            at("movies", "banner") -> ok(films(cat.banner))
            at("movies", "recommendation") -> {
                val u = gson.fromJson(body, Identifier::class.java).userid
                val fresh = cat.films.filter { f -> positions.keys.none { it.first == u && it.second == f.filmid } }
                ok(listOf(FilmList("Recommended for you", 1, false, fresh.toTypedArray())))
            }
            at("movies", "search", "*") -> ok(cat.films.filter { it.title.contains(p[2], true) })
            at("movie", "*") -> film(p[1])?.let { ok(it) } ?: invalid
            at("movie", "*", "episodes") -> ok(cat.episodes[p[1]].orEmpty())
            at("movie", "resume", "*", "*") -> {
                val pos = positions[Triple(gson.fromJson(body, Identifier::class.java).userid, p[2], p[3])]
                ok(pos ?: 0L, pos != null)
            }
            at("subscription", "validate") -> ok(paid[user].orEmpty().mapNotNull { film(it) })
            at("subscription", "validate", "*") -> ok(price(p[2]) ?: Subscription(), paid[user].orEmpty().contains(p[2]))
            at("subscription", "movie", "*") -> price(p[2])?.let { ok(it) } ?: ok(Subscription(), false)
            at("subscription", "logout", "me") -> ok(Subscription())
            at("activity", "*") -> {
                val a = gson.fromJson(body, Activity::class.java)
                val key = Triple(a.userid, a.filmid, a.episodeid)
                if (p[1] == "completion") positions.remove(key)
                else if (p[1] == "play_video" || p[1] == "stop_video") positions[key] = a.position
                ok(listOf<String>())
            }
            at("order") -> {
                val o = gson.fromJson(body, Order::class.java)
                val s = cat.subscriptions.find { it.id == o.subscriptionid } ?: return ok(o, false)
                o.id = "${orders.size + 1}"
                o.orderId = "order_standin_${o.id}"
                o.amount = s.amount
                o.currency = "INR"
                orders[o.id] = o
                ok(o)
            }
            at("order", "*") -> orders[p[1]]?.let { o ->
                val r = gson.fromJson(body, Order::class.java)
                o.paymentId = r.paymentId
                o.signature = r.signature
                o.status = true
                paid.getOrPut(user) { mutableSetOf() } += cat.subscriptions.first { it.id == o.subscriptionid }.filmid
                ok(listOf(o))
            } ?: ok(listOf<Order>(), false)
            else -> null
        }
    }

    private fun ok(data: Any, valid: Boolean = true) = mapOf("valid" to valid, "data" to data)

    private fun film(id: String) = cat.films.find { it.filmid == id }

    private fun films(ids: List<String>) = ids.mapNotNull { film(it) }.toTypedArray()

    private fun price(id: String) = cat.subscriptions.find { it.filmid == id }

    // Media: /m/<name>.png a solid 320x180 picture coloured by name, /m/<name>.m3u8 a VOD playlist of
    // empty WebVTT segments (trailers 30 s, videos 300 s so that a stop can end before the last 180 s).
    private fun media(ex: HttpExchange, name: String) = when {
        name.endsWith(".png") -> {
            val img = BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, 320, 180, IntArray(320 * 180) { name.hashCode() * -1640531535 ushr 8 }, 0, 320)
            send(ex, 200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
        }
        name.endsWith(".m3u8") -> {
            val segments = (0 until if ("trailer" in name) 3 else 30).map { "#EXTINF:10.000,\ns$it.vtt" }
            val lines = listOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXT-X-PLAYLIST-TYPE:VOD") + segments + "#EXT-X-ENDLIST"
            send(ex, 200, "application/vnd.apple.mpegurl", lines.joinToString("\n", postfix = "\n").toByteArray())
        }
        else -> send(ex, 200, "text/vtt", "WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:900000,LOCAL:00:00:00.000\n".toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, data.size.toLong())
        ex.responseBody.use { it.write(data) }
    }
}
