// Stand-in for the maker's base library com.appmysite.baselibrary.webview (not served): a title bar,
// top and bottom ad containers and a real android.webkit.WebView (AMSWebViewMain) configured from
// AMSWebViewModel; the file chooser goes through the app's launcher and permission callback.
package com.appmysite.baselibrary.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import com.appmysite.baselibrary.model.AMSWebViewModel
import com.appmysite.baselibrary.model.AMSWebViewModel.isOn
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener
import com.appmysite.baselibrary.utils.CommonUtils
import com.appmysite.baselibrary.utils.closeKeyboard

interface AMSWebViewListener {
    fun onLeftButtonClicked(leftButtonType: AMSTitleBar.LeftButtonType) {}
    fun onRedirectFragment(url: String) {}
    fun onChangeUrlTriggered(url: String) {}
    fun changeWebContentHeight(height: Int) {}
    fun onShowCustomApp() {}
    fun onHideCustomApp() {}
    fun noInternetTriggered() {}
    fun onKeyboardShow() {}
    fun onKeyboarddHide() {}
    fun onStartFilePickerActivity(intent: Intent?, requestCode: Int) {}
    fun onBackPressed() {}
    fun onClose() {}
}

/** The WebView itself, with the file-picker and permission hooks. */
@SuppressLint("SetJavaScriptEnabled")
class AMSWebViewMain(context: Context) : WebView(context) {
    private var filePickerLauncher: ActivityResultLauncher<Intent>? = null
    private var permissionRequestCallback: ((Array<String>, Int) -> Unit)? = null
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    internal var listener: AMSWebViewListener? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                val media = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
                permissionRequestCallback?.invoke(arrayOf(media), FILE_PICKER_REQUEST)
                val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                filePickerLauncher?.launch(intent) ?: listener?.onStartFilePickerActivity(intent, FILE_PICKER_REQUEST)
                return true
            }
        }
    }

    fun setFilePickerLauncher(launcher: ActivityResultLauncher<Intent>) { filePickerLauncher = launcher }

    fun setPermissionRequestCallback(callback: (permissions: Array<String>, requestCode: Int) -> Unit) {
        permissionRequestCallback = callback
    }

    /** Hands the picked files (none when cancelled) to the page that asked. */
    fun onFilePickerResult(resultCode: Int, data: Intent?) {
        val uris = if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    companion object { const val FILE_PICKER_REQUEST = 1001 }
}

class AMSWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var listener: AMSWebViewListener? = null
    private var config = AMSWebViewModel()
    private val titleBar = AMSTitleBar(context)
    val topAdView = LinearLayout(context)
    val webViewMain = AMSWebViewMain(context)
    val bottomAdView = LinearLayout(context)

    init {
        orientation = VERTICAL
        addView(titleBar)
        addView(topAdView)
        addView(webViewMain, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(bottomAdView)
        titleBar.setTitleBarListener(object : AMSTitleBarListener {
            override fun onLeftButtonClick(leftButtonType: AMSTitleBar.LeftButtonType) {
                listener?.onLeftButtonClicked(leftButtonType)
            }
        })
        webViewMain.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                listener?.onChangeUrlTriggered(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (config.showWebSiteTitle) titleBar.setTitleBarStaticHeading(view.title)
                view.evaluateJavascript(pageScript(), null)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame && !CommonUtils.checkForInternet(context)) listener?.noInternetTriggered()
            }
        }
    }

    fun onSetWebViewListener(listener: AMSWebViewListener) {
        this.listener = listener
        webViewMain.listener = listener
    }

    fun setLeftButton(type: AMSTitleBar.LeftButtonType) { titleBar.setLeftButton(type) }

    fun setConfig(model: AMSWebViewModel) {
        config = model
        titleBar.visibility = if (model.homeHeader == null || isOn(model.homeHeader)) VISIBLE else GONE
        if (model.showCustomTitle) titleBar.setTitleBarStaticHeading(model.customTitle)
        val settings = webViewMain.settings
        settings.builtInZoomControls = isOn(model.enablePinchToZoom)
        settings.displayZoomControls = false
        model.appendCodeVersion?.let { settings.userAgentString = "${settings.userAgentString} $it" }
        settings.cacheMode = if (model.enableForcefulCacheWebpages) WebSettings.LOAD_CACHE_ELSE_NETWORK else WebSettings.LOAD_DEFAULT
        CookieManager.getInstance().setAcceptCookie(model.rememberCookies == null || isOn(model.rememberCookies))
        model.backgroundColor?.firstColor()?.let { webViewMain.setBackgroundColor(it) }
    }

    /** Loads [url]; no translation service exists, so [translate] changes nothing. */
    fun loadWebUrl(url: String, translate: Boolean) { webViewMain.loadUrl(url) }

    fun getWebViewCurrentUrl(): String? = webViewMain.url

    fun canGoBack(): Boolean = webViewMain.canGoBack()

    fun goBack() { webViewMain.goBack() }

    fun hideKeyboard() { closeKeyboard() }

    fun onStart() {}

    fun onResume() { webViewMain.onResume() }

    fun onPause() { webViewMain.onPause() }

    fun onStop() {}

    /** Hides the page parts the settings turn off and applies the CSS override. */
    private fun pageScript(): String {
        val css = StringBuilder()
        if (config.showWebsiteHeader != null && !isOn(config.showWebsiteHeader)) css.append("header{display:none!important}")
        if (config.showWebsiteFooter != null && !isOn(config.showWebsiteFooter)) css.append("footer{display:none!important}")
        if (config.showWebsiteSideBar != null && !isOn(config.showWebsiteSideBar)) css.append("aside{display:none!important}")
        config.elementByClass?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.forEach { css.append(".$it{display:none!important}") }
        config.elementById?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.forEach { css.append("#$it{display:none!important}") }
        if (config.isOverrideCSS == 1) css.append(config.overrideStringCSS)
        val quoted = org.json.JSONObject.quote(css.toString())
        return "(function(){var s=document.createElement('style');s.innerHTML=$quoted;document.head.appendChild(s);})()"
    }
}
