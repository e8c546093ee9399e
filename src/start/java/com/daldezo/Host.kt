package com.daldezo

import android.os.Looper
import com.bumptech.glide.Glide
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * The host's part of running the app under Robolectric: the backend stand-in, and waiting for answers
 * that arrive from network threads by idling the main looper.
 */
object Host {
    fun startBackend() = BackendStandIn.start()

    /**
     * Idles the main looper, its clock keeping pace with wall time (animations and the player run on
     * it), until [done] holds or [timeoutMs] pass; returns [done].
     */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean = { false }): Boolean {
        // The deadline is in wall time, not looper time. idleFor advances the looper clock by 10
        // ms per pass, while sleep lets network threads deliver.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        // The condition is checked once more after the deadline, so a result that arrived during
        // the last sleep still counts.
        return done()
    }

    /**
     * Lets the work a test leaves in flight end within that test: calls still running on OkHttp's
     * threads (named after their URL meanwhile) answer, Glide's loads stop, and what they posted runs.
     * Else a late answer reaches the main looper while the next test sets up.
     */
    fun settle() {
        // This returns at once when no call is running, and otherwise waits up to the default 10
        // s.
        idleUntil { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        Glide.tearDown()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
