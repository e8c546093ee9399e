package com.daldezo

import android.os.Looper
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
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
