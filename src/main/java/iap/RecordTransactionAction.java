package iap;

import android.text.TextUtils;

import app.zaltedor.android.network.models.iap.IAPTransactionModel;

import base.VoidResult;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

import scopes.TaskScope;

import tasks.DispatcherHolder;
import tasks.ScopeProvider;
import tasks.TaskLauncher;

/**
 * Receives two strings and a requested product type. It builds a transaction record from the
 * purchase and hands it to a background task.
 */
public final class RecordTransactionAction implements Function3 {
    public final String featureId;
    public final String obfuscatedProfileId;
    public final Purchase purchase;
    public final String source;
    public final String userId;
    public final String productId;

    public RecordTransactionAction(Purchase purchase, String productId, String obfuscatedProfileId, String userId, String featureId, String source) {
        this.purchase = purchase;
        this.productId = productId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.userId = userId;
        this.featureId = featureId;
        this.source = source;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        String firstValue = (String) first;
        String secondValue = (String) second;
        String requestedType = (String) third;
        Object lock = PremiumAccessHelper.LOCK;
        JSONObject json = this.purchase.c;
        String productType = PremiumAccessHelper.getProductType(this.purchase, requestedType);
        String accountIdentifier = null;
        // Any failure while reading the account identifiers is swallowed, and the record is still
        // sent with a null account identifier.
        try {
            // optString returns an empty string, not null, when a key is missing.
            String accountId = json.optString("obfuscatedAccountId");
            String profileId = json.optString("obfuscatedProfileId");
            com.android.billingclient.api.a accountIdentifiers = (accountId == null && profileId == null) ? null : new com.android.billingclient.api.a(accountId, 0);
            if (accountIdentifiers != null) {
                accountIdentifier = accountIdentifiers.b;
            }
        } catch (Exception ignored) {
            // account identifiers are optional
        }
        String purchaseData = this.purchase.c();
        String orderId = json.optString("orderId");
        // An empty order id is sent as null rather than as an empty string.
        if (TextUtils.isEmpty(orderId)) {
            orderId = null;
        }
        // A missing purchaseTime is sent as 0, because optLong returns 0 for an absent key.
        IAPTransactionModel transaction = new IAPTransactionModel("android", "android", this.productId, this.obfuscatedProfileId, purchaseData, orderId, json.optString("packageName"), Long.valueOf(json.optLong("purchaseTime")), this.purchase.d(), null, this.purchase.b, this.purchase.a, accountIdentifier, productType, firstValue, secondValue, 512, null);
        TaskScope scope = ScopeProvider.forDispatcher(DispatcherHolder.background);
        // The launch does not wait. invoke returns before the record is stored, so the caller
        // never sees the outcome.
        TaskLauncher.launch(scope, null, 0, new RecordTransactionWork(this.userId, transaction, this.featureId, this.source, null), 3);
        return VoidResult.INSTANCE;
    }
}
