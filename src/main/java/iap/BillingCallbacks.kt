package iap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.appmysite.baselibrary.mergeapp.AMSMergeComposeView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.maps.android.compose.CameraPositionState
import java.io.Serializable
import kotlin.jvm.internal.Ref

/**
 * One class serves two callback interfaces; product-detail responses use the kind field, while
 * task completion ignores it and always treats the fields as map state.
 */
class BillingCallbacks(
    private val productId: Serializable?,
    private val activity: Any?,
    private val callback: Any?,
    private val loadingState: Any?,
    private val errorState: Any?,
    private val kind: Int
) : ProductDetailsResponseListener, OnCompleteListener<Any> {

    /**
     * Billing responses can arrive off the main thread, so the result is posted to the main looper
     * before it touches the activity or UI.
     */
    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>) {
        val list = ArrayList(productDetailsList)
        when (kind) {
            // Both branches pass the same arguments and differ only in the mode, 0 or 1, given to
            // ProductDetailsResultTask.
            0 -> {
                val target = productId as String
                val activityLocal = activity as Activity
                val billingClient = callback as BillingClient
                Handler(Looper.getMainLooper()).post(
                    ProductDetailsResultTask(
                        billingResult,
                        list,
                        target,
                        activityLocal,
                        billingClient,
                        loadingState as androidx.room.k_2,
                        errorState as androidx.room.e,
                        0
                    )
                )
            }

            else -> {
                val target = productId as String
                val activityLocal = activity as Activity
                val billingClient = callback as BillingClient
                Handler(Looper.getMainLooper()).post(
                    ProductDetailsResultTask(
                        billingResult,
                        list,
                        target,
                        activityLocal,
                        billingClient,
                        loadingState as androidx.room.k_2,
                        errorState as androidx.room.e,
                        1
                    )
                )
            }
        }
    }

    /**
     * The fields are reused under different meanings here: productId holds the result reference
     * and activity holds the camera state, with the remaining fields holding MutableState values.
     */
    override fun onComplete(task: Task<Any>) {
        val resultRef = productId as Ref.ObjectRef<*>
        val positionState = activity as CameraPositionState
        val callbackState = callback as MutableState<*>
        val loadingMutableState = loadingState as MutableState<*>
        val errorMutableState = errorState as MutableState<*>

        AMSMergeComposeView.onMapTaskComplete(
            resultRef,
            positionState,
            callbackState,
            loadingMutableState,
            errorMutableState,
            task
        )
    }
}
