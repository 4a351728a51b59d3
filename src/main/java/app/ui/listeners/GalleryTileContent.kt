/*
 * Composable that draws the gallery's horizontal tile row. The tile shape comes from the
 * activity's shapeStyle when one is set. The shape, the list state and a coroutine scope go with
 * the activity and a 1 into EntitlementResolver, which serves as the LazyRow content.
 */
package app.ui.listeners

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp

import app.zaltedor.android.ui.activities.GalleryActivity
import iap.EntitlementResolver

import com.appmysite.baselibrary.utils.AMSViewUtils

class GalleryTileContent(private val activity: GalleryActivity) {
    @Composable
    operator fun invoke() {
        // An empty shapeStyle falls back to 10 dp rounded corners.
        val tileShape = if (activity.shapeStyle.isNotEmpty()) AMSViewUtils.imageShape(activity.shapeStyle, 1.0f) else RoundedCornerShape(10.dp)
        // Remembered, so the same list state and scope persist across recompositions of this
        // content.
        val state = rememberLazyListState()
        val scope = rememberCoroutineScope()
        LazyRow(
            state = state,
            content = EntitlementResolver(activity, scope, tileShape, state, 1)
        )
    }
}
