/*
 * Holds the suspended state of IapSyncer.checkPurchase between resumptions: the saved helper,
 * billing client and product id, plus the last result and a label.
 */
package iap;

import com.android.billingclient.api.BillingClient;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CheckPurchaseContinuation extends ContinuationImpl {
    public final IapSyncer helper;
    public IapSyncer ownerHelper;
    public BillingClient billingClient;
    public String productId;
    public Object result;
    public int label;

    public CheckPurchaseContinuation(IapSyncer iapSyncer, Continuation completion) {
        super(completion);
        this.helper = iapSyncer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Re-enters with null arguments, passing this object so its saved fields and flagged label
        // go along.
        return this.helper.checkPurchase(null, null, this);
    }
}
