// Stand-in for the maker's base library com.appmysite.baselibrary.titlebar (not served): a plain
// horizontal bar with a left button, a title and a right button that report taps to the listener.
package com.appmysite.baselibrary.titlebar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.appmysite.baselibrary.utils.addText

interface AMSTitleBarListener {
    fun onLeftButtonClick(leftButtonType: AMSTitleBar.LeftButtonType) {}
    fun onRightButtonClick(rightButtonType: AMSTitleBar.RightButtonType) {}
}

class AMSTitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    enum class LeftButtonType { BACK, MENU, NONE }

    enum class RightButtonType { BOOK, NONE }

    private var listener: AMSTitleBarListener? = null
    private var leftType = LeftButtonType.BACK
    private var rightType = RightButtonType.NONE
    private val leftButton: TextView = addText("") { listener?.onLeftButtonClick(leftType) }
    private val title: TextView = addText("").apply { layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f) }
    private val rightButton: TextView = addText("") { listener?.onRightButtonClick(rightType) }

    init {
        orientation = HORIZONTAL
        setLeftButton(LeftButtonType.BACK)
        setRightButton(RightButtonType.NONE)
    }

    fun setTitleBarListener(listener: AMSTitleBarListener?) { this.listener = listener }

    fun setTitleBarStaticHeading(heading: String?) { title.text = heading ?: "" }

    fun setLeftButton(type: LeftButtonType) {
        leftType = type
        leftButton.text = if (type == LeftButtonType.MENU) "☰" else "←"
        leftButton.visibility = if (type == LeftButtonType.NONE) View.GONE else View.VISIBLE
    }

    fun setRightButton(type: RightButtonType) {
        rightType = type
        rightButton.text = "🔖"
        rightButton.visibility = if (type == RightButtonType.NONE) View.GONE else View.VISIBLE
    }
}
