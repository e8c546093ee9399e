package com.daldezo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the backend stand-in, then MainActivity launched under Robolectric, the app's
 * host here. Prints what the home screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    /**
     * This runs as a test only so that Robolectric can host the activity. It asserts nothing; it
     * only prints and saves.
     */
    @Test
    fun start() {
        Host.startBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val genres = activity.findViewById<RecyclerView>(R.id.rcGenreList)
        // This waits for genres from the network thread. The next call then idles a fixed 3000 ms,
        // because its default condition never holds.
        Host.idleUntil { (genres.adapter?.itemCount ?: 0) > 0 }
        Host.idleUntil(3000)
        println("Banner: ${activity.findViewById<RecyclerView>(R.id.bannerView).adapter?.itemCount ?: 0} films")
        for (id in listOf(R.id.rcLatest, R.id.rcRecommendation, R.id.rcGenreList)) {
            val rows = activity.findViewById<RecyclerView>(id)
            // Only attached children are read, so rows laid out off screen are not printed.
            for (i in 0 until rows.childCount) {
                val row = rows.getChildAt(i)
                val films = mutableListOf<String>()
                collectTitles(row.findViewById(R.id.rcFilmList), films)
                println("${row.findViewById<TextView>(R.id.title).text}: ${films.joinToString(", ")}")
            }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Robolectric draws no frames itself: the first pass starts the images' cross-fades, the
        // second, a second later, shows them done.
        root.draw(Canvas(bitmap))
        Host.idleUntil(1000)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/home.png")
    }

    private fun collectTitles(view: View, titles: MutableList<String>) {
        // Titles come from contentDescription, which the film thumbnails carry. Views without one
        // add nothing.
        view.contentDescription?.let { titles.add(it.toString()) }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTitles(view.getChildAt(i), titles)
    }
}
