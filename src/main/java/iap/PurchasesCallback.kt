/*
 * Receives Play Billing's purchase-query response and posts it, with the stored purchases list and
 * callbacks, as a PurchasesResultTask on the main looper. Kind 0 posts mode 1, and any other kind
 * posts mode 0. The task therefore runs after this listener returns, on the main thread.
 */
package iap

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import java.util.ArrayList

class PurchasesCallback(
    private val purchases: ArrayList<*>,
    private val callback: Function1<Int, Unit>,
    private val errorCallback: MessageAction,
    private val kind: Int
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesResult: List<Purchase>) {
        when (kind) {
            0 -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post(
                    PurchasesResultTask(billingResult, purchasesResult, purchases, callback, errorCallback, 1)
                )
            }

            else -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post(
                    PurchasesResultTask(billingResult, purchasesResult, purchases, callback, errorCallback, 0)
                )
            }
        }
    }
}
