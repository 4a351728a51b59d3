/*
 * Keeps the gallery's page indicator in step with the selected ViewPager2 page. The position is
 * stored on the activity first. Then, depending on useComposeIndicator, the dot image views are
 * restyled or the Compose indicator is rebuilt.
 */
package app.ui.listeners

import androidx.compose.ui.graphics.toArgb
import androidx.viewpager2.widget.ViewPager2

import app.zaltedor.android.ui.activities.GalleryActivity

class GalleryPageChangeCallback(private val activity: GalleryActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        activity.currentPosition = position

        if (!activity.useComposeIndicator) {
            val images = activity.images
            // ivArrayDotsPager needs at least images.size entries, or this loop fails with an
            // index error.
            repeat(images.size) { i ->
                activity.ivArrayDotsPager[i].setImageResource(2131165662)
                activity.ivArrayDotsPager[i].setColorFilter(activity.dotColor.toArgb())
            }
            activity.ivArrayDotsPager[position].setImageResource(2131165661)
            activity.ivArrayDotsPager[position].setColorFilter(activity.dotColor.toArgb())
        } else {
            activity.composeView!!.setContent { GalleryTileContent(activity)() }
        }
    }
}
