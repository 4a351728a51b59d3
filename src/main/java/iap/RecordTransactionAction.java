/*
 * Three-argument callback that turns the held Play purchase into an IAPTransactionModel and sends
 * it off on a background coroutine. The first two arguments go into the model as they are; the
 * third selects the product type through PremiumAccessHelper.getProductType. The work itself, with
 * the user id, feature id and source, runs in RecordTransactionWork, and invoke returns as soon as
 * it is launched.
 */
package iap;

import android.text.TextUtils;

import app.zaltedor.android.network.models.iap.IAPTransactionModel;

import kotlin.Unit;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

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
        // All three arguments are cast to String, so any other type throws ClassCastException
        // here.
        String firstValue = (String) first;
        String secondValue = (String) second;
        String requestedType = (String) third;
        Object lock = PremiumAccessHelper.LOCK;
        String productType = PremiumAccessHelper.getProductType(this.purchase, requestedType);
        String accountIdentifier = null;
        // A missing identifier block or any exception reading it leaves accountIdentifier null;
        // the model is still built.
        try {
            AccountIdentifiers accountIdentifiers = this.purchase.getAccountIdentifiers();
            if (accountIdentifiers != null) {
                accountIdentifier = accountIdentifiers.getObfuscatedAccountId();
            }
        } catch (Exception ignored) {
            // account identifiers are optional
        }
        String purchaseData = this.purchase.getPurchaseToken();
        String orderId = this.purchase.getOrderId();
        // Both a null and an empty order id are sent as null.
        if (TextUtils.isEmpty(orderId)) {
            orderId = null;
        }
        IAPTransactionModel transaction = new IAPTransactionModel("android", "android", this.productId, this.obfuscatedProfileId, purchaseData, orderId, this.purchase.getPackageName(), Long.valueOf(this.purchase.getPurchaseTime()), this.purchase.isAutoRenewing(), null, this.purchase.getSignature(), this.purchase.getOriginalJson(), accountIdentifier, productType, firstValue, secondValue);
        // A fresh scope on the IO dispatcher is made for each call and the returned Job is not
        // kept, so the caller cannot wait for or cancel the work.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RecordTransactionWork(this.userId, transaction, this.featureId, this.source, null));
        return Unit.INSTANCE;
    }
}
