// Stand-in for the maker's base library com.appmysite.baselibrary.custompages (not served): the
// content items of a CMS page or post, the adapter that orders them, page-list and attribute values,
// and the listener the page view reports to.
package com.appmysite.baselibrary.custompages

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.appmysite.baselibrary.model.AMSColorModel
import com.appmysite.baselibrary.posts.AMSFilterModel
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener

class AMSCustomPagesValue {
    enum class CustomPagesType {
        TITLE, HEADING, POST_HEADING, TEXT, CODE, BUTTON, IMAGE, GALLERYPOSTS, VIDEO, YOUTUBE_VIDEO,
        SPACER, SEPARATOR, BANNERADS, CUSTOMADS, ATTRIBUTES, TAG_LIST
    }

    enum class PageTextAlign { LEFT, CENTER, RIGHT }

    var itemType = CustomPagesType.TEXT
    var textValue: String? = null
    var textAlign = PageTextAlign.LEFT
    var textColor: AMSColorModel? = null
    var buttonColor: AMSColorModel? = null
    var color: AMSColorModel? = null
    var link: String? = null
    var target: String? = null
    var open_in_external_browser: Boolean? = null
    /** Height in dp, as the settings give it (for example "20" or "20.5"). */
    var heightValue: String? = null
    var imageLink: String? = null
    var imageList: ArrayList<String>? = null
    var imageShape: String? = null
    var imageHeight = 0f
    var imageWidth = 0f
    var centerCrop = false
    /** Gallery column count and image aspect ratio, as the settings give them. */
    var column: Any? = null
    var aspectRatio: Any? = null
    var featured: Any? = null
    var createdDate: String? = null
    var author: String? = null
    var categoryList: ArrayList<AMSFilterModel>? = null
    var tagsList: ArrayList<AMSFilterModel>? = null
    var adId: String? = null
    var adName: String? = null
    var attributeData: ArrayList<AMSAttributeData>? = null
    /** Terms are listed one per line when set, inline otherwise. */
    var attributList = false
    var attributeHasIcon = false
}

class AMSPageListValue {
    var itemId: String? = null
    var itemTitle: String? = null
}

class AMSAttributeData {
    var aid: String? = null
    var identifier: String? = null
    var label: String? = null
    var imageLink: String? = null
    var terms: ArrayList<AMSAttributeData>? = null
}

/** The page's items in display order. */
class AMSCustomPageAdapter {
    val items = ArrayList<AMSCustomPagesValue>()

    fun addCustomView(index: Int, value: AMSCustomPagesValue) { items.add(index.coerceIn(0, items.size), value) }
}

interface AMSCustomPageListener : AMSTitleBarListener {
    fun onButtonClick(titleItem: AMSCustomPagesValue) {}
    fun onImageButtonClick(imageURL: String) {}
    fun onGalleyItemClick(imageList: List<String?>, position: Int, imageView: ImageView) {}
    fun onGalleyItemClick(imageList: List<String?>, position: Int, imageView: View) {}
    fun loadVideoUrl(videoURL: String) {}
    fun onCatTagItemClick(id: String, name: String, isCategory: Boolean) {}
    fun onLoadAdsView(adId: String, adName: String, adType: AMSCustomPagesValue.CustomPagesType, adView: LinearLayout) {}
    fun onLoginClicked() {}
    fun onWebviewRedirection(url_: String) {}
    fun onKeyboardShow() {}
    fun onKeyboarddHide() {}
    fun onItemLoaded() {}
    fun onErrorReceived() {}
    fun showTimeOut() {}
    /** The retry of the time-out view: the screen may send queued work or reload. */
    fun onFragmentReady() {}
}
