/*
 * Handles the result of a product-details query as a deferred Runnable, choosing a step by
 * variant. Variant 0 treats the result as a one-time product lookup: a hit launches the purchase
 * flow, a miss sends a second query for the same id as a subscription. Any other variant treats
 * the result as that subscription lookup, where a miss ends with a message passed to
 * errorCallback. Both steps first check PremiumAccessHelper.purchaseInProgress and, while it is
 * set, only call runOnMainThread.
 */
package iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class ProductDetailsResultTask implements Runnable {
    public final Activity activity;
    public final BillingClient billingClient;
    public final BillingResult billingResult;
    public final LogAction callback;
    public final MessageAction errorCallback;
    public final ArrayList productList;
    public final int variant;
    public final String productId;

    /**
     * All inputs are captured here so run can be posted and executed later; variant selects the
     * INAPP step (0) or the SUBS step (anything else).
     */
    public ProductDetailsResultTask(BillingResult billingResult, ArrayList productList, String productId, Activity activity, BillingClient billingClient, LogAction callback, MessageAction errorCallback, int variant) {
        this.variant = variant;
        this.billingResult = billingResult;
        this.productList = productList;
        this.productId = productId;
        this.activity = activity;
        this.billingClient = billingClient;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    @Override
    public final void run() {
        BillingCallbacks subsCallbacks;
        int variant = this.variant;
        MessageAction errorCallback = this.errorCallback;
        LogAction callback = this.callback;
        BillingClient billingClient = this.billingClient;
        Activity activity = this.activity;
        String productId = this.productId;
        ArrayList productList = this.productList;
        BillingResult billingResult = this.billingResult;
        switch (variant) {
            case 0:
                // While another purchase is in progress the result is dropped and only
                // runOnMainThread is called, so no second purchase flow is launched from this
                // result.
                if (!PremiumAccessHelper.purchaseInProgress) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productList.isEmpty()) {
                        // Only the first product is used. A null first element is treated like a
                        // miss and falls through to the SUBS query below.
                        ProductDetails inappDetails = (ProductDetails) CollectionsKt.firstOrNull(productList);
                        if (inappDetails != null) {
                            Log.d("PremiumAccessHelper", "Found product as INAPP: ".concat(productId));
                            PremiumAccessHelper.launchPurchaseFlow(activity, billingClient, inappDetails, callback, errorCallback);
                            return;
                        }
                    }
                    // fall back to querying the product as a subscription
                    Log.d("PremiumAccessHelper", "INAPP product not found, trying SUBS for: ".concat(productId));
                    QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder();
                    builder.setProductId(productId);
                    // Same product id with type "subs"; its result goes to a BillingCallbacks
                    // built with variant 1 rather than back into this task.
                    builder.setProductType("subs");
                    QueryProductDetailsParams.Product product = builder.build();
                    QueryProductDetailsParams.Builder builder2 = QueryProductDetailsParams.newBuilder();
                    builder2.setProductList(CollectionsKt.listOf(product));
                    QueryProductDetailsParams params = builder2.build();
                    subsCallbacks = new BillingCallbacks(productId, activity, billingClient, callback, errorCallback, 1);
                    billingClient.queryProductDetailsAsync(params, subsCallbacks);
                    return;
                }
                PremiumAccessHelper.runOnMainThread();
                return;
            default:
                if (!PremiumAccessHelper.purchaseInProgress) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productList.isEmpty()) {
                        ProductDetails subsDetails = (ProductDetails) CollectionsKt.firstOrNull(productList);
                        // Here a null first element is not retried: it is reported as a miss after
                        // both product types were tried.
                        if (subsDetails != null) {
                            Log.d("PremiumAccessHelper", "Found product as SUBS: ".concat(productId));
                            PremiumAccessHelper.launchPurchaseFlow(activity, billingClient, subsDetails, callback, errorCallback);
                            return;
                        }
                        SentryLogcatAdapter.e("PremiumAccessHelper", "Product details not found for: " + productId + " (tried both INAPP and SUBS)");
                        // The user-facing text is the same for a missing product and a failed
                        // query, so callers cannot tell the two apart from the message.
                        errorCallback.invoke("This product is currently unavailable. Please try again later.");
                        return;
                    }
                    // Reached on a non-OK response or an empty list. The log includes the result's
                    // debug message.
                    SentryLogcatAdapter.e("PremiumAccessHelper", "Query product details failed for both INAPP and SUBS: " + billingResult.getDebugMessage());
                    errorCallback.invoke("This product is currently unavailable. Please try again later.");
                    return;
                }
                // A result arriving during an in-progress purchase is ignored the same way in this
                // step.
                PremiumAccessHelper.runOnMainThread();
                return;
        }
    }
}
