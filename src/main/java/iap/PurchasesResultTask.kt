package iap

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Main-thread step of a purchases query (PurchasesCallback): bought purchases are collected into
 * [collected]; mode 0 is the last query and reports the collected count, mode 1 only collects.
 */
class PurchasesResultTask(
    private val billingResult: BillingResult,
    private val purchases: List<Purchase>,
    private val collected: ArrayList<*>,
    private val onCount: (Int) -> Unit,
    private val onError: (String) -> Unit,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            // An error reports the debug message and counts nothing.
            onError(billingResult.debugMessage)
            return
        }
        // Pending purchases are not collected, and the cast assumes collected holds only Purchase
        // objects.
        @Suppress("UNCHECKED_CAST")
        (collected as ArrayList<Purchase>).addAll(purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
        // The count covers every query so far; for example, 2 from a mode-1 query plus 1 here
        // gives 3.
        if (mode == 0) onCount(collected.size)
    }
}
