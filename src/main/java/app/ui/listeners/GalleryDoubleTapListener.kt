/*
 * Each double tap flips the gallery activity's zoom flag and sets the visible image view to a
 * scale of 2 or 1.
 */
package app.ui.listeners

import android.view.GestureDetector
import android.view.MotionEvent

import app.zaltedor.android.ui.activities.GalleryActivity

class GalleryDoubleTapListener(private val activity: GalleryActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        activity.isZoomed = !activity.isZoomed
        activity.zoomScale = if (activity.isZoomed) 2.0f else 1.0f
        activity.currentImageView().scaleX = activity.zoomScale
        activity.currentImageView().scaleY = activity.zoomScale
        // Returning true marks the double tap as consumed.
        return true
    }
}
