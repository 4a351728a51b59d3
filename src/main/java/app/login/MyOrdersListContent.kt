/*
 * Shows the order list through AMSOrderList with the localized no-orders text, and remembers one
 * MyOrdersAction per fragment so recompositions reuse the same click handler.
 */
package app.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.zaltedor.android.R
import app.zaltedor.android.network.response.OrderResponse
import com.appmysite.baselibrary.order.AMSOrderList

@Composable
fun MyOrdersListContent(
    orders: List<OrderResponse?>,
    isLoading: Boolean,
    fragment: MyOrdersFragment,
) {
    val emptyText = fragment.getString(R.string.no_orders)
    val onOrderClick = remember(fragment) { MyOrdersAction(fragment, 1) }
    AMSOrderList(orders, isLoading, emptyText, onOrderClick)
}
