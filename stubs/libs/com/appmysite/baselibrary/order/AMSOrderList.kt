// Stand-in for the maker's base library com.appmysite.baselibrary.order (not served): the order list
// as a plain Compose column; a tap on an order goes to onOrderClick.
package com.appmysite.baselibrary.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows "Loading…", [emptyText] when there are no orders, or one line per order (its [label]). */
@Composable
fun <T> AMSOrderList(
    orders: List<T>,
    isLoading: Boolean,
    emptyText: String,
    onOrderClick: (T) -> Unit,
    label: (T) -> String = { it.toString() },
) {
    Column(Modifier.padding(16.dp)) {
        when {
            isLoading -> BasicText("Loading…")
            orders.isEmpty() -> BasicText(emptyText)
            else -> orders.forEach { order ->
                BasicText(label(order), Modifier.padding(vertical = 8.dp).clickable { onOrderClick(order) })
            }
        }
    }
}
