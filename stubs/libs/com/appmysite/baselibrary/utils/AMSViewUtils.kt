// Stand-in for the maker's base library com.appmysite.baselibrary.utils.AMSViewUtils (not served):
// the option enums the screens pass to the views, and the image shape named by a settings style.
package com.appmysite.baselibrary.utils

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

object AMSViewUtils {
    enum class LoginLayoutPosition { TOP, CENTER, BOTTOM }

    enum class SocialLoginIconType { OVAL, CIRCLE, SQUARE, RECTANGLE }

    enum class TitleTextAlign { START, CENTER }

    /** "circle", "sharp_corner" or a rounded style ("soft_corner" and others), scaled by [scale]. */
    fun imageShape(style: String, scale: Float): Shape = when (style) {
        "circle" -> CircleShape
        "sharp_corner" -> RectangleShape
        else -> RoundedCornerShape((10 * scale).dp)
    }
}
