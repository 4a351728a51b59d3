// Stand-in for the maker's base library com.appmysite.baselibrary.custompages page view (not served):
// a title bar, progress and time-out views, ad containers and the page's items drawn as plain views;
// taps go to AMSCustomPageListener, related posts to AMSPostListListener.
package com.appmysite.baselibrary.custompages

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.appmysite.baselibrary.custompages.AMSCustomPagesValue.CustomPagesType
import com.appmysite.baselibrary.custompost.AMSPostListComposeView
import com.appmysite.baselibrary.custompost.AMSPostListListener
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.utils.addButton
import com.appmysite.baselibrary.utils.addText
import com.appmysite.baselibrary.utils.closeKeyboard
import com.appmysite.baselibrary.utils.vertical

class AMSCustomPagesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var pageListener: AMSCustomPageListener? = null
    private var postListener: AMSPostListListener? = null
    private var adapter = AMSCustomPageAdapter()
    private val titleBar = AMSTitleBar(context)
    private val progressBar = ProgressBar(context)
    private val timeOutView = vertical(context)
    private val content = vertical(context)
    val topAdView = LinearLayout(context)
    val bottomAdView = LinearLayout(context)
    var imageRatio = "1:1"
        private set
    var imageShape = "soft_corner"
        private set
    /** The related-posts list, once createPostList has added it. */
    var postListView: AMSPostListComposeView? = null
        private set

    init {
        orientation = VERTICAL
        titleBar.setRightButton(AMSTitleBar.RightButtonType.BOOK)
        addView(titleBar)
        addView(progressBar)
        addView(timeOutView)
        timeOutView.visibility = GONE
        addView(ScrollView(context).apply {
            addView(vertical(context).apply { addView(topAdView); addView(content); addView(bottomAdView) })
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setPageListener(listener: AMSCustomPageListener) {
        pageListener = listener
        titleBar.setTitleBarListener(listener)
    }

    fun setListener(listener: AMSPostListListener) {
        postListener = listener
        postListView?.setListener(listener)
    }

    fun setLeftButton(type: AMSTitleBar.LeftButtonType) { titleBar.setLeftButton(type) }

    fun showProgressBar() { progressBar.visibility = VISIBLE }

    fun hideProgressBar() { progressBar.visibility = GONE }

    fun showTimeOut(isNoInternet: Boolean = false) {
        timeOutView.removeAllViews()
        timeOutView.addText(if (isNoInternet) "No internet connection" else "Something went wrong")
        timeOutView.addButton("Retry") {
            timeOutView.visibility = GONE
            pageListener?.onFragmentReady()
        }
        timeOutView.visibility = VISIBLE
    }

    fun hideKeyboard() { closeKeyboard() }

    /** Nothing plays inline in the stand-in, so there is nothing to pause or resume. */
    fun onPause() {}

    fun onResume() {}

    /** Redraws the page so its text views pick up the current fonts. */
    fun refreshFonts() { createPageView(true, true) }

    fun setViewAdapter(adapter: AMSCustomPageAdapter) { this.adapter = adapter }

    fun updateSectionPadding(left: Int, right: Int, top: Int, bottom: Int) {
        content.setPadding(dp(left), dp(top), dp(right), dp(bottom))
    }

    fun setImageRatio(ratio: String) { imageRatio = ratio }

    fun setImageShape(shape: String) { imageShape = shape }

    /** Draws the adapter's items. */
    fun createPageView(isScrollable: Boolean, showTitle: Boolean) {
        timeOutView.visibility = GONE
        content.removeAllViews()
        adapter.items.forEach { addItem(it) }
        postListView?.let { content.addView(it) }
        pageListener?.onItemLoaded()
    }

    /** Adds the related-posts list below the page. */
    fun createPostList(isGrid: Boolean) {
        val list = postListView ?: AMSPostListComposeView(context).also { postListView = it }
        list.setListener(postListener)
        if (list.parent == null) content.addView(list)
    }

    private fun addItem(item: AMSCustomPagesValue) {
        val l = pageListener
        when (item.itemType) {
            CustomPagesType.TEXT -> styled(content.addText(Html.fromHtml(item.textValue ?: "", Html.FROM_HTML_MODE_COMPACT)), item)
            CustomPagesType.TITLE, CustomPagesType.HEADING, CustomPagesType.CODE -> styled(content.addText(item.textValue), item)
            CustomPagesType.POST_HEADING -> {
                content.addText(item.textValue)
                content.addText(listOfNotNull(item.createdDate, item.author).joinToString(" · "))
                item.categoryList?.forEach { c -> content.addText(c.itemName) { l?.onCatTagItemClick(c.itemId ?: "", c.itemName ?: "", true) } }
            }
            CustomPagesType.TAG_LIST ->
                item.tagsList?.forEach { t -> content.addText("#${t.itemName}") { l?.onCatTagItemClick(t.itemId ?: "", t.itemName ?: "", false) } }
            CustomPagesType.BUTTON -> content.addButton(item.textValue) { l?.onButtonClick(item) }.let { b ->
                item.buttonColor?.firstColor()?.let { b.setBackgroundColor(it) }
                item.textColor?.firstColor()?.let { b.setTextColor(it) }
            }
            CustomPagesType.IMAGE -> content.addView(image(item.imageLink) { l?.onImageButtonClick(item.imageLink ?: "") })
            CustomPagesType.GALLERYPOSTS -> {
                val images = item.imageList ?: arrayListOf()
                val row = LinearLayout(context)
                images.forEachIndexed { i, url ->
                    row.addView(image(url) { v -> l?.onGalleyItemClick(images, i, v as ImageView) }, LayoutParams(0, dp(120), 1f))
                }
                content.addView(row)
            }
            CustomPagesType.VIDEO, CustomPagesType.YOUTUBE_VIDEO -> content.addText("▶ ${item.link ?: ""}") { l?.loadVideoUrl(item.link ?: "") }
            CustomPagesType.SPACER -> content.addView(View(context), LayoutParams(1, dp(item.heightValue)))
            CustomPagesType.SEPARATOR -> content.addView(View(context).apply {
                setBackgroundColor(item.color?.firstColor() ?: 0xFFDDDDDD.toInt())
            }, LayoutParams(LayoutParams.MATCH_PARENT, maxOf(1, dp(item.heightValue))))
            CustomPagesType.BANNERADS, CustomPagesType.CUSTOMADS -> {
                val adView = LinearLayout(context)
                content.addView(adView)
                l?.onLoadAdsView(item.adId ?: "", item.adName ?: "", item.itemType, adView)
            }
            CustomPagesType.ATTRIBUTES -> item.attributeData?.forEach { a ->
                val terms = a.terms.orEmpty().map { it.label ?: "" }
                if (item.attributList) {
                    content.addText(a.label)
                    terms.forEach { content.addText("• $it") }
                } else content.addText("${a.label ?: ""}: ${terms.joinToString(", ")}")
            }
        }
    }

    private fun styled(view: TextView, item: AMSCustomPagesValue) {
        view.gravity = when (item.textAlign) {
            AMSCustomPagesValue.PageTextAlign.CENTER -> Gravity.CENTER_HORIZONTAL
            AMSCustomPagesValue.PageTextAlign.RIGHT -> Gravity.END
            else -> Gravity.START
        }
        item.textColor?.firstColor()?.let { view.setTextColor(it) }
    }

    /** An image slot (no image loader in the stand-in): a tappable ImageView described by its URL. */
    private fun image(url: String?, onClick: (View) -> Unit) = ImageView(context).apply {
        contentDescription = url
        minimumHeight = dp(120)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120))
        setOnClickListener { onClick(it) }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun dp(value: String?) = dp(value?.toFloatOrNull()?.toInt() ?: 0)
}
