/*
 * Builds one ImageView per URL up front and serves those views through a ViewPager2 adapter whose
 * view type is the position, so onCreateViewHolder hands out pages[viewType] and onBindViewHolder
 * has nothing to do. Touches on every page go to a GestureDetector driven by
 * GalleryDoubleTapListener, and page changes go to GalleryPageChangeCallback. Both receive the
 * activity and can reach its public state: currentPosition, isZoomed, zoomScale, the dot views and
 * composeView. currentImageView indexes pages with currentPosition, so that value has to stay
 * within the number of images.
 */
package app.zaltedor.android.ui.activities

import android.os.Bundle
import android.view.GestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.ui.listeners.GalleryDoubleTapListener
import app.ui.listeners.GalleryPageChangeCallback
import app.zaltedor.android.R
import billing.MenuClickAction
import com.appmysite.baselibrary.floatingIcon.AMSFloatingView

/**
 * Full-screen gallery of "imageList" opened at "viewPosition": one page per image, page dots or
 * (with "show_image_tile") the Compose tile row, double-tap zoom and a close button.
 */
class GalleryActivity : FragmentActivity() {
    /**
     * Filled from "imageList". A missing extra gives an empty list, which means no pages and no
     * dots.
     */
    var images: List<String?> = emptyList()
    var currentPosition = 0
    var isZoomed = false
    var zoomScale = 1.0f
    var useComposeIndicator = false
    var shapeStyle = ""
    var dotColor = Color.White
    var composeView: ComposeView? = null
    lateinit var viewPager: ViewPager2
    lateinit var ivArrayDotsPager: Array<ImageView>
    private lateinit var pages: List<ImageView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        images = intent.getStringArrayListExtra("imageList") ?: arrayListOf()
        useComposeIndicator = intent.getBooleanExtra("show_image_tile", false)
        shapeStyle = intent.getStringExtra("image_shape") ?: ""

        val detector = GestureDetector(this, GalleryDoubleTapListener(this))
        pages = images.map { url ->
            ImageView(this).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                contentDescription = url
                // Returning true claims the gesture from its down event, so the detector also
                // receives the later events it needs to spot a double tap.
                setOnTouchListener { _, event -> detector.onTouchEvent(event); true }
            }
        }

        val dots = requireViewById<LinearLayout>(R.id.layoutDots)
        // Creates one dot per image, added in page order, so dot i matches page i; three images
        // give dots 0 to 2.
        ivArrayDotsPager = Array(images.size) { ImageView(this).also { dots.addView(it) } }
        val tiles = requireViewById<ComposeView>(R.id.composeView)
        // With show_image_tile the tile row stays and the dots are hidden. Without it and with
        // show_tile, the dots stay and the tile row is gone. With neither extra, both are gone.
        if (useComposeIndicator) composeView = tiles else tiles.visibility = View.GONE
        // Without "show_tile" neither indicator is shown.
        if (useComposeIndicator || !intent.getBooleanExtra("show_tile", false)) dots.visibility = View.GONE

        val closeButton = requireViewById<AMSFloatingView>(R.id.closeButton)
        // The close button hands its click to MenuClickAction with the activity, and closeGallery
        // is simply finish.
        closeButton.setOnClickListener { MenuClickAction(1, closeButton, this).invoke() }

        viewPager = requireViewById(R.id.viewPager)
        // Each page has its own view type, so every position keeps its own ImageView.
        viewPager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = pages.size
            override fun getItemViewType(position: Int) = position
            // Because onBindViewHolder does nothing, a holder reused for another position would
            // still show its first image. One view type per position gives every position its own
            // holder.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(pages[viewType]) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        viewPager.registerOnPageChangeCallback(GalleryPageChangeCallback(this))
        // The callback is registered first, so it receives the selection of the start page.
        // Passing false jumps there without the scroll animation, and ViewPager2 clamps a position
        // beyond the last page into range.
        viewPager.setCurrentItem(intent.getIntExtra("viewPosition", 0), false)
    }

    fun currentImageView(): ImageView = pages[currentPosition]

    fun closeGallery() = finish()
}
