/*
 * Runs as a coroutine body and animates the tile row to the activity's current position; the
 * continuation argument is not kept.
 */
package gallery

import androidx.compose.foundation.lazy.LazyListState
import app.zaltedor.android.ui.activities.GalleryActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Scrolls the gallery's tile row to the image shown. */
class GalleryScroll(
    private val listState: LazyListState,
    private val activity: GalleryActivity,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A position outside the image list is skipped; for example, position 3 with three images
        // (indices 0 to 2) does nothing, and so does any position with no images.
        if (activity.currentPosition in activity.images.indices) listState.animateScrollToItem(activity.currentPosition)
    }
}
