package app

import android.os.Looper
import backend.Backend
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Shared by the job tests: starts the backend stand-in (which points the app's API setting at
 * it) and lets the main looper run while the app's HTTP calls come back on other threads.
 */
object AppTest {
    fun backend(): String = Backend.start()

    /** Runs the main looper until [done] holds or [millis] pass; returns whether it held. */
    fun waitFor(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Advances the paused main looper 50 ms, running whatever falls due, such as replies
            // posted back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            // Gives the HTTP threads time before checking again.
            Thread.sleep(20)
        }
        // One last check, so a condition met right at the deadline still counts.
        return done()
    }

    fun idle(millis: Long = 300) {
        // The condition never holds, so this just runs the looper for the full time.
        waitFor(millis) { false }
    }
}
