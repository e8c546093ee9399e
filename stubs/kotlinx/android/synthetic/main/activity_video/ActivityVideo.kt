// Written in place of the Kotlin Android Extensions plugin's output (the plugin cannot run in this
// Maven build): activity_video's view accessors, by the layout's ids.
package kotlinx.android.synthetic.main.activity_video

import android.app.Activity
import android.widget.ImageButton
import android.widget.LinearLayout
import com.daldezo.R
import com.google.android.exoplayer2.ui.PlayerView

/**
 * No view cache, unlike the plugin's accessors.
 */
val Activity.playerView: PlayerView get() = findViewById(R.id.playerView)
val Activity.fullscreen_content_controls: LinearLayout get() = findViewById(R.id.fullscreen_content_controls)
val Activity.back_button: ImageButton get() = findViewById(R.id.back_button)
