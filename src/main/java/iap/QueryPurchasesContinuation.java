/*
 * Holds the suspended state of IapSyncer.queryPurchases: context, billing client, and an iterator
 * with the current purchase and product id that let a walk over purchases pick up where it
 * suspended, plus the last result and the label.
 */
package iap;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.util.Iterator;

public final class QueryPurchasesContinuation extends ContinuationImpl {
    public final IapSyncer helper;
    public IapSyncer ownerHelper;
    public Context context;
    public BillingClient billingClient;
    public Object state;
    public Iterator iterator;
    public Purchase purchase;
    public String productId;
    public Object result;
    public int label;

    public QueryPurchasesContinuation(IapSyncer iapSyncer, Continuation completion) {
        super(completion);
        this.helper = iapSyncer;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // Resumes queryPurchases with null arguments, handing over this object with its label's
        // top bit set.
        return this.helper.queryPurchases(null, null, this);
    }
}
