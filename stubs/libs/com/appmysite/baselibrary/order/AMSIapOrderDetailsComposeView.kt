// Stand-in for the maker's base library com.appmysite.baselibrary.order (not served): the in-app
// purchase order details as a plain Compose column of label/value lines.
package com.appmysite.baselibrary.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AMSIapOrderDetailsValue {
    var title: String? = null
    /** Label and value of each line, in display order. */
    var details: List<Pair<String, String>> = emptyList()
    /** The order shown (the app's order model); drawn by toString() when no details are given. */
    var order: Any? = null
}

@Composable
fun AMSIapOrderDetails(value: AMSIapOrderDetailsValue) {
    Column(Modifier.padding(16.dp)) {
        BasicText(value.title ?: "")
        value.details.forEach { (label, text) -> BasicText("$label: $text") }
        if (value.details.isEmpty()) value.order?.let { BasicText(it.toString()) }
    }
}
