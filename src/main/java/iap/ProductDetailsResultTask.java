package iap;

import android.app.Activity;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;

import lists.ListFactory;

/**
 * Handles a product-details query result. Variant 0 is the in-app result: it launches the purchase
 * or retries the query as a subscription. Any other variant is the subscription result, and a miss
 * there is final.
 */
public final class ProductDetailsResultTask implements Runnable {
    public final Activity activity;
    public final com.android.billingclient.api.b_2 billingClient;
    public final com.android.billingclient.api.f billingResult;
    public final androidx.room.k_2 callback;
    public final androidx.room.e errorCallback;
    public final ArrayList productList;
    public final int variant;
    public final String productId;

    public ProductDetailsResultTask(com.android.billingclient.api.f billingResult, ArrayList productList, String productId, Activity activity, com.android.billingclient.api.b_2 billingClient, androidx.room.k_2 callback, androidx.room.e errorCallback, int variant) {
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
        androidx.room.e errorCallback = this.errorCallback;
        androidx.room.k_2 callback = this.callback;
        com.android.billingclient.api.b_2 billingClient = this.billingClient;
        Activity activity = this.activity;
        String productId = this.productId;
        ArrayList productList = this.productList;
        com.android.billingclient.api.f billingResult = this.billingResult;
        switch (variant) {
            case 0:
                Object inappLock = PremiumAccessHelper.LOCK;
                // While a purchase is already in progress, no new flow starts and only
                // runOnMainThread is called.
                if (!PremiumAccessHelper.purchaseInProgress) {
                    // Response code 0 is OK in Play Billing. Only the first product returned is
                    // used.
                    if (billingResult.a_2 == 0 && !productList.isEmpty()) {
                        com.android.billingclient.api.k_2 inappDetails = (com.android.billingclient.api.k_2) kotlin.collections.u.m0(productList);
                        if (inappDetails != null) {
                            Log.d("PremiumAccessHelper", "Found product as INAPP: ".concat(productId));
                            PremiumAccessHelper.launchPurchaseFlow(activity, billingClient, inappDetails, callback, errorCallback);
                            return;
                        }
                    }
                    // fall back to querying the product as a subscription
                    Log.d("PremiumAccessHelper", "INAPP product not found, trying SUBS for: ".concat(productId));
                    com.android.billingclient.api.v builder = new com.android.billingclient.api.v();
                    builder.b = productId;
                    builder.c = "subs";
                    com.android.billingclient.api.m_2 product = builder.a();
                    com.android.billingclient.api.l_2 builder2 = new com.android.billingclient.api.l_2();
                    builder2.a(ListFactory.listOf(product));
                    com.android.billingclient.api.l_2 params = new com.android.billingclient.api.l_2(builder2);
                    // The retry's callbacks get variant 1 and carry the same activity, client and
                    // callbacks, so the follow-up can still launch the purchase or report an
                    // error.
                    subsCallbacks = new BillingCallbacks(productId, activity, billingClient, callback, errorCallback, 1);
                    billingClient.d(params, subsCallbacks);
                    return;
                }
                PremiumAccessHelper.runOnMainThread();
                return;
            default:
                Object subsLock = PremiumAccessHelper.LOCK;
                if (!PremiumAccessHelper.purchaseInProgress) {
                    // A result here means the in-app lookup already missed, so a miss now means
                    // the product exists under neither type.
                    if (billingResult.a_2 == 0 && !productList.isEmpty()) {
                        com.android.billingclient.api.k_2 subsDetails = (com.android.billingclient.api.k_2) kotlin.collections.u.m0(productList);
                        if (subsDetails != null) {
                            Log.d("PremiumAccessHelper", "Found product as SUBS: ".concat(productId));
                            PremiumAccessHelper.launchPurchaseFlow(activity, billingClient, subsDetails, callback, errorCallback);
                            return;
                        }
                        // Reached when the query succeeded but yielded no details object. The user
                        // sees the generic unavailable message.
                        SentryLogcatAdapter.e("PremiumAccessHelper", "Product details not found for: " + productId + " (tried both INAPP and SUBS)");
                        errorCallback.invoke("This product is currently unavailable. Please try again later.");
                        return;
                    }
                    // Reached on a non-OK response or an empty list. The log includes the result's
                    // b field.
                    SentryLogcatAdapter.e("PremiumAccessHelper", "Query product details failed for both INAPP and SUBS: " + billingResult.b);
                    errorCallback.invoke("This product is currently unavailable. Please try again later.");
                    return;
                }
                PremiumAccessHelper.runOnMainThread();
                return;
        }
    }
}
