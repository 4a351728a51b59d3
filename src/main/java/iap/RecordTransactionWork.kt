/*
 * Runs as a coroutine body that logs the feature and source, then posts the transaction to the
 * save-transaction endpoint with the app's master token. The continuation argument is not kept.
 */
package iap

import app.zaltedor.android.network.API
import app.zaltedor.android.network.models.iap.IAPTransactionModel
import android.util.Log
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Background step of RecordTransactionAction: saves [transaction] with [userId] as the authorization header. */
class RecordTransactionWork(
    private val userId: String?,
    private val transaction: IAPTransactionModel,
    private val featureId: String?,
    private val source: String?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Log.d("PremiumAccessHelper", "Recording transaction for $featureId ($source)")
        // BASE_URL is read when the work runs, so the base URL set by ApiEnvironment.configure
        // before then applies. A null userId goes out as an empty header.
        PremiumAccessHelper.sendTransactionToBackend(API.BASE_URL + "iap/save-transaction", transaction, userId.orEmpty(), API.amsMasterToken)
    }
}
