/*
 * Uses a fixed-length follow loop of 100 rounds. Each round advances the main looper's clock by
 * 100 ms and sleeps 30 ms of real time, which is about 10 s of app time and 3 s of wall time.
 * Whenever the current activity has started another, that one is built and becomes current. The
 * printed texts come from a depth-first walk of the decor view that skips hidden views. The
 * screenshot is drawn from the same decor view.
 */
package app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command (README): runs the launcher activity of the app's manifest in Robolectric with
 * the backend stand-in running, follows the screens the app opens, then prints the visible texts of
 * the screen it reaches and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        println("Backend stand-in at " + AppTest.backend())
        val context = RuntimeEnvironment.getApplication()
        var intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The launcher class comes from the manifest's launch intent. setup() creates, starts,
        // resumes and makes the activity visible, so it is laid out and can be drawn.
        var activity: Activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The real sleep lets work on other threads, such as HTTP replies, finish and post
            // back to the main looper before the next idle.
            Thread.sleep(30)
            // nextStartedActivity consumes the intent it returns, so each started activity is
            // built only once.
            shadowOf(activity).nextStartedActivity?.let {
                intent = it
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            }
        }
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        texts(root).forEach { println("  " + it) }
        // createBitmap rejects a width or height of zero, so a view that was never laid out still
        // gives a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
        Backend.stop()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Both the text and the hint count as visible text, and blank ones are dropped.
        view is TextView -> listOf(view.text, view.hint).filter { !it.isNullOrBlank() }.map { it.toString() }
        else -> emptyList()
    }
}
