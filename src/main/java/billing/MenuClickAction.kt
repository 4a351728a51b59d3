/*
 * Click handler packaged as a Function0: kind selects the action, and receiver and argument are
 * cast to the types that action expects, so a mismatched pair throws ClassCastException only when
 * invoked. The actions cover ending the main loading overlay, closing the gallery and routing
 * custom or bottom menu items. They also cover opening a post's detail page, and the last variant
 * first stores the post in the shared post cache held by APIData. Every branch returns right after
 * its work.
 */
package billing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import app.zaltedor.android.MainActivity
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.response.settingsResponse.BottomMenuItem
import app.zaltedor.android.network.response.settingsResponse.CustomProMenus
import app.zaltedor.android.ui.activities.GalleryActivity
import app.zaltedor.android.ui.activities.HomeActivity
import com.appmysite.baselibrary.custompost.AMSPostListValue
import com.appmysite.baselibrary.floatingIcon.AMSFloatingView
import app.login.BlogListFragment
import app.login.ContentFragment
import app.login.CmsPostFragment
import logging.AppLogger

/**
 * Runs one of several click actions, chosen by [kind], on the captured
 * [receiver] and [argument].
 */
class MenuClickAction(
    private val kind: Int,
    private val receiver: Any,
    private val argument: Any,
) : Function0<Unit> {

    override fun invoke() {
        when (kind) {
            0 -> {
                // Hides the progress overlay and reports false to the callback.
                val activity = receiver as MainActivity
                activity.loaded = true
                activity.progressOverlay.setVisibility(View.GONE)
                // Only the Function1 type is checked at runtime; its parameter type is erased.
                val showDeferredSplashCallback = argument as Function1<in Boolean, Unit>
                showDeferredSplashCallback.invoke(false)
                return
            }

            1 -> {
                // Floating button click in the gallery.
                val floatingView = receiver as AMSFloatingView
                // Gives haptic feedback before closing, so it still fires if closeGallery finishes
                // the activity.
                floatingView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                val galleryActivity = argument as GalleryActivity
                galleryActivity.closeGallery()
                return
            }

            2 -> {
                // Custom menu click: external web links open in the browser, the rest as fragments.
                val customMenu = receiver as CustomProMenus
                val isWebView = customMenu.item_type == "web_view"
                val externalBrowser = customMenu.open_in_external_browser
                // A null flag counts as false.
                val openInExternalBrowser = externalBrowser ?: false

                val activity = argument as HomeActivity
                // The browser path needs all three conditions: a web_view item, the external flag,
                // and a non-empty URL. Any other case, including web_view items without the flag,
                // falls through to the fragment path below.
                if (isWebView) {
                    if (openInExternalBrowser && customMenu.web_view_url.length > 0) {
                        // Finds the first entry, in the map's iteration order, whose status is 1
                        // and which is not an external link. Example: with entries {0: status 0,
                        // 1: external web_view, 2: active page}, the loop stops with fallbackIndex
                        // 2. If no entry matches, fallbackIndex holds the last key, but
                        // hasOtherOption stays false.
                        var hasOtherOption = false
                        var fallbackIndex = 0
                        if (!activity.menuItems.isEmpty()) {
                            val itr = activity.menuItems.entries.iterator()
                            while (true) {
                                if (!itr.hasNext()) break
                                val entry = itr.next()
                                fallbackIndex = entry.key
                                val item = entry.value
                                // Items whose status is not 1, and external links, are passed over.
                                val isInactive = item.status != 1
                                var isSkipped = isInactive
                                if (!isInactive) {
                                    val opensInBrowser = (item.item_type == "web_view" && item.open_in_external_browser == true)
                                    isSkipped = opensInBrowser
                                }
                                if (!isSkipped) {
                                    hasOtherOption = true
                                    break
                                }
                            }
                        }

                        // With no suitable tab, the selection and highlight go back to index 0.
                        if (hasOtherOption) {
                            activity.selectedIndex = fallbackIndex
                            activity.bottomBar.updateButtonUI(fallbackIndex)
                        } else {
                            activity.selectedIndex = 0
                            activity.bottomBar.updateButtonUI(0)
                        }

                        var url = customMenu.web_view_url
                        url = url.trim()
                        val isHttp = url.startsWith("http://")
                        var isHttps = url.startsWith("https://")
                        url = if (isHttp || isHttps) url else "https://$url"

                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        activity.startActivity(intent)
                        return
                    }
                }

                // If createFragment returns null, nothing is shown and the selection is left
                // unchanged.
                val fragment = activity.createFragment(true, HomeActivity.toBottomMenuItem(customMenu))
                if (fragment != null) {
                    val selectedIndex = activity.selectedIndex
                    // Only -1 is reset to 0, and a null selectedIndex is left alone. In both cases
                    // the bar highlights button 0.
                    if (selectedIndex != null && selectedIndex == -1) {
                        activity.selectedIndex = 0
                    }

                    activity.bottomBar.updateButtonUI(0)
                    activity.showFragment(fragment)
                }
                return
            }

            3 -> {
                // Bottom menu item click: selects its tab or opens its fragment.
                val fragment = receiver as ContentFragment
                val activity = fragment.requireActivity() as HomeActivity
                val menuItem = argument as BottomMenuItem
                // An index of -1 means the item has no tab in the bottom bar, so its fragment is
                // pushed inside this ContentFragment. Otherwise its tab is selected, but only
                // while the fragment is still added.
                val index = activity.findMenuIndex(menuItem)

                if (index == -1) {
                    val activity2 = fragment.requireActivity() as HomeActivity
                    val created = activity2.createFragment(false, menuItem)
                    if (created != null) {
                        fragment.addFragment(created)
                    }
                } else if (fragment.isAdded()) {
                    (fragment.requireActivity() as HomeActivity).selectTab(index)
                }
                return
            }

            4 -> {
                // Post click: opens the post's detail page.
                AppLogger.log("post Blog clicked")
                // The detail page is pushed onto the CmsPostFragment passed as argument. A null
                // itemId is stored as a null POST_ID.
                val detailFragment = CmsPostFragment()
                val bundle = Bundle()
                bundle.putString(API.POST_ID, (receiver as AMSPostListValue).itemId)
                bundle.putBoolean(API.FROM_POST, true)
                detailFragment.setArguments(bundle)

                (argument as CmsPostFragment).addFragment(detailFragment)
                return
            }

            else -> {
                // Post click in a list: caches the post's data, then opens its detail page.
                val pageDetailFragment = CmsPostFragment()
                val bundle = Bundle()

                // The post cache is a single map shared through the APIData instance.
                var pageListHash = APIData.Companion.getInstance().postListHash
                val blogFragment = receiver as BlogListFragment
                val postDetailResponseObject = blogFragment.postMap
                    .get((argument as AMSPostListValue).itemId)

                if (pageListHash.size == 0) {
                    pageListHash = HashMap()
                }
                // The post is cached only if BlogListFragment.postMap has an entry for it and its
                // itemId is not null. The detail page opens in either case.
                postDetailResponseObject?.let {
                    val id = argument.itemId
                    if (id != null) {
                        pageListHash.put(id, it)
                    }
                }
                APIData.Companion.getInstance().postListHash = pageListHash
                // The same itemId serves as the cache key and as the POST_ID argument.
                bundle.putString(API.POST_ID, argument.itemId)
                bundle.putBoolean(API.FROM_POST, true)
                pageDetailFragment.setArguments(bundle)

                blogFragment.addFragment(pageDetailFragment)
                return
            }
        }
    }
}
