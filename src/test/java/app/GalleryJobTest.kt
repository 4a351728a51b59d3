/*
 * Robolectric tests that start GalleryActivity directly with three images opened at index 1,
 * without a backend. The first test checks the dot indicator, double-tap zoom and closing. The
 * second reaches the Compose tile row through its semantics tree and taps a tile.
 */
package app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.zaltedor.android.R
import app.zaltedor.android.ui.activities.GalleryActivity
import com.appmysite.baselibrary.floatingIcon.AMSFloatingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gallery. */
@RunWith(RobolectricTestRunner::class)
class GalleryJobTest {
    /**
     * show_tile is always true; show_image_tile decides between the tile row and the dots.
     */
    private fun gallery(tiles: Boolean): GalleryActivity {
        val intent = Intent(Home.context, GalleryActivity::class.java)
            .putStringArrayListExtra("imageList", arrayListOf("a.jpg", "b.jpg", "c.jpg"))
            .putExtra("viewPosition", 1).putExtra("show_tile", true).putExtra("show_image_tile", tiles)
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get().also { AppTest.idle() }
    }

    private val selected = R.drawable.dot_selected
    private val other = R.drawable.dot_unselected

    /**
     * Maps each dot ImageView to the drawable resource it was created from, using Robolectric's
     * shadow.
     */
    private fun dots(activity: GalleryActivity) = activity.ivArrayDotsPager.map { shadowOf(it.drawable).createdFromResId }

    /**
     * Sends a synthetic down and up 50 ms apart at (10, 10), with time as the down time.
     */
    private fun tap(view: View, time: Long) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun dotsDoubleTapZoomAndClose() {
        val activity = gallery(tiles = false)
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.layoutDots).visibility)
        // Index 1 selects the middle of the three dots.
        assertEquals(listOf(other, selected, other), dots(activity))
        activity.viewPager.currentItem = 2
        AppTest.idle()
        assertEquals(listOf(other, other, selected), dots(activity))

        val image = activity.currentImageView()
        assertEquals("c.jpg", image.contentDescription)
        val now = SystemClock.uptimeMillis()
        // Two taps 150 ms apart count as a double tap and zoom to 2×.
        tap(image, now)
        tap(image, now + 150)
        assertEquals(2f, image.scaleX)
        assertEquals(2f, image.scaleY)
        // The next pair starts 850 ms after the last tap, so it forms a new double tap and zooms
        // back to 1×.
        tap(image, now + 1000)
        tap(image, now + 1150)
        assertEquals(1f, image.scaleX)

        // The floating close button finishes the activity.
        activity.requireViewById<AMSFloatingView>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }

    /** With show_image_tile the tile row replaces the dots; a tile tap shows that image. */
    @Test
    fun tileRow() {
        val activity = gallery(tiles = true)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.layoutDots).visibility)
        // Reaches the semantics tree of the Compose content hosted in composeView.
        val root = (activity.composeView!!.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode
        // Flattens the tree depth-first into one list.
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        // Clickable nodes are the tiles, one for each of the three images.
        val tiles = nodes(root).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        assertEquals(3, tiles.size)
        // Picks the tile whose text is "3", which is the third image.
        val third = tiles.first { n -> nodes(n).any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "3" } }
        third.config[SemanticsActions.OnClick].action!!.invoke()
        AppTest.idle()
        // Tile 3 maps to zero-based index 2, both in the pager and in currentPosition.
        assertEquals(2, activity.viewPager.currentItem)
        assertEquals(2, activity.currentPosition)
    }
}
