package gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import app.zaltedor.android.ui.activities.GalleryActivity
import iap.composable

/**
 * One tile of the gallery's tile row (the item content EntitlementResolver kind 1 hands to LazyRow):
 * the image number in [shape], highlighted for the image shown; a tap shows that image.
 */
class GalleryItem(private val shape: Any?, private val activity: GalleryActivity) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * The tile content is kept as a composable lambda so that invoke can pass it through
     * composable().
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index -> Tile(index) }

    /**
     * LazyRow calls this once per item, with the item's index in the row.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        @Suppress("UNCHECKED_CAST")
        composable<Function4<LazyItemScope, Int, Composer, Int, Unit>>(content).invoke(scope, index, composer, changed)
    }

    @Composable
    private fun Tile(index: Int) {
        // The highlight follows activity.currentPosition as read when the tile composes.
        val selected = index == activity.currentPosition
        Box(
            Modifier.padding(4.dp).size(56.dp).clip(shape as? Shape ?: RectangleShape)
                .background(if (selected) activity.dotColor else Color.DarkGray)
                .clickable { activity.viewPager.currentItem = index },
            contentAlignment = Alignment.Center
        ) {
            // Numbers are shown 1-based, so index 0 shows "1".
            BasicText("${index + 1}")
        }
    }
}
