// Stand-in for the maker's base library com.appmysite.baselibrary.settings (not served): a title bar
// and one row (or toggle) per enabled entry of AMSSettingsValue, each tap reported to its listener.
package com.appmysite.baselibrary.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.Switch
import com.appmysite.baselibrary.titlebar.AMSTitleBar
import com.appmysite.baselibrary.titlebar.AMSTitleBarListener
import com.appmysite.baselibrary.utils.addText

class AMSSettingsValue {
    var settingsListener: AMSSettingsListener? = null
    var titleBarLeftButton = AMSTitleBar.LeftButtonType.BACK
    var titleHeading: String? = null
    var version: String? = null
    var offlineModeEnabled = false
    var offlineModeToggleChecked = false
    var offlineModeLabel: String? = null
    var notificationsEnabled = false
    var notificationsToggleChecked = false
    var notificationsLabel: String? = null
    var pushNotificationsLabel: String? = null
    var chatEnabled = false
    var chatLabel: String? = null
    var tncEnabled = false
    var tncLabel: String? = null
    var languageEnabled = false
    var languageLabel: String? = null
    var languageText: String? = null
    var multisiteEnabled = false
    var mergeAppLabel: String? = null
    var mergeAppName: String? = null
    var showCurrency = false
    var currencyLabel: String? = null
    var currencyValue: String? = null
    var appearanceEnabled = false
    var restorePurchaseEnabled = false
    var myOrdersEnabled = false
    var myOrdersLabel: String? = null
}

interface AMSSettingsListener {
    fun onLeftButtonClicked(leftButton: AMSTitleBar.LeftButtonType) {}
    fun onOfflineModeClicked(isChecked: Boolean) {}
    fun onPushNotificationClicked() {}
    fun onChatClicked() {}
    fun onLanguageClicked() {}
    fun onMultiSiteClicked() {}
    fun onAppearanceClicked() {}
    fun onTermsConditionsClicked() {}
    fun onRestorePurchaseClicked() {}
    fun onMyOrdersClicked() {}
    fun onDeleteAccountClicked() {}
}

class AMSSettingsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init { orientation = VERTICAL }

    /** Rebuilds the whole list from [value]. */
    fun createSettingsUi(value: AMSSettingsValue) {
        removeAllViews()
        val l = value.settingsListener
        addView(AMSTitleBar(context).apply {
            setLeftButton(value.titleBarLeftButton)
            setTitleBarStaticHeading(value.titleHeading)
            setTitleBarListener(object : AMSTitleBarListener {
                override fun onLeftButtonClick(leftButtonType: AMSTitleBar.LeftButtonType) {
                    l?.onLeftButtonClicked(leftButtonType)
                }
            })
        })
        if (value.offlineModeEnabled) toggle(value.offlineModeLabel, value.offlineModeToggleChecked) { l?.onOfflineModeClicked(it) }
        if (value.notificationsEnabled) {
            addText(value.notificationsLabel)
            toggle(value.pushNotificationsLabel, value.notificationsToggleChecked) { l?.onPushNotificationClicked() }
        }
        if (value.chatEnabled) addText(value.chatLabel) { l?.onChatClicked() }
        if (value.languageEnabled) addText("${value.languageLabel}  ${value.languageText ?: ""}") { l?.onLanguageClicked() }
        if (value.multisiteEnabled) addText("${value.mergeAppLabel}  ${value.mergeAppName ?: ""}") { l?.onMultiSiteClicked() }
        if (value.showCurrency) addText("${value.currencyLabel}  ${value.currencyValue ?: ""}")
        if (value.appearanceEnabled) addText("Appearance") { l?.onAppearanceClicked() }
        if (value.myOrdersEnabled) addText(value.myOrdersLabel) { l?.onMyOrdersClicked() }
        if (value.restorePurchaseEnabled) addText("Restore purchases") { l?.onRestorePurchaseClicked() }
        if (value.tncEnabled) addText(value.tncLabel) { l?.onTermsConditionsClicked() }
        addText(value.version)
    }

    private fun toggle(label: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
        addView(Switch(context).apply {
            text = label ?: ""
            isChecked = checked
            setOnClickListener { onChange(isChecked) }
        })
    }
}
