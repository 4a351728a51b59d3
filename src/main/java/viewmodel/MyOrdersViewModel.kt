package viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.Resource
import app.zaltedor.android.network.response.OrderResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import repository.MyOrdersRepository

class MyOrdersViewModel(val repository: MyOrdersRepository) : ViewModel() {
    val orders = MutableStateFlow<List<OrderResponse?>>(emptyList())
    val isLoading = MutableStateFlow(false)

    /** Loads the signed-in user's orders; a failure leaves the list empty. */
    fun loadOrders(context: Context) {
        val login = APIData.getInstance().getLoginData(context)
        isLoading.value = true
        viewModelScope.launch {
            val result = repository.getOrders("${login?.token_type} ${login?.access_token}", API.amsMasterToken)
            if (result is Resource.Success) orders.value = result.value
            isLoading.value = false
        }
    }
}
