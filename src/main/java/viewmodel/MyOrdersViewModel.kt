package viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import app.zaltedor.android.network.response.OrderResponse
import kotlinx.coroutines.flow.MutableStateFlow
import repository.MyOrdersRepository

/** The My Orders list. No endpoint serves orders, so loading yields an empty list. */
class MyOrdersViewModel(val repository: MyOrdersRepository) : ViewModel() {
    val orders = MutableStateFlow<List<OrderResponse?>>(emptyList())
    val isLoading = MutableStateFlow(false)

    /**
     * Always leaves an empty list and isLoading false, whatever was shown before.
     */
    fun loadOrders(context: Context) {
        orders.value = emptyList()
        isLoading.value = false
    }
}
