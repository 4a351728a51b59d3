package app.purchase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.room.e
import androidx.room.k_2
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import common.ViewPostRunnable
import iap.BillingSetupRunnable
import injection.InstanceProvider
import java.util.concurrent.Executor
import javax.inject.Provider

/**
 * Each constructor fills the fields for one interface only. Calling get on a billing instance, or
 * the billing callbacks on a factory instance, throws ClassCastException.
 */
class BillingSetupFactory :  Factory<TransportScheduler>, BillingClientStateListener {
    // Depending on the constructor, these hold either the scheduler providers or the billing setup arguments.
    private val first: Any?
    private val second: Any?
    private val third: Any?
    private val fourth: Any?
    private val fifth: Any?

    constructor(
        executorProvider: Provider<Executor>,
        registryProvider: Provider<BackendRegistry>,
        workSchedulerProvider: InstanceProvider,
        eventStoreProvider: Provider<EventStore>,
        guardProvider: Provider<SynchronizationGuard>
        ) {
        first = executorProvider
        second = registryProvider
        // The work scheduler provider goes into fifth, not third. get reads it from fifth, so both
        // places must change together.
        fifth = workSchedulerProvider
        third = eventStoreProvider
        fourth = guardProvider
    }

    constructor(
        activity: Activity,
        billingClient: BillingClient,
        productId: String?,
        request: k_2,
        callback: e
    ) {
        first = activity
        second = billingClient
        third = productId
        fourth = request
        fifth = callback
    }

    /**
     * Each call builds a new scheduler and resolves every provider at that moment.
     */
    override fun get() = TransportScheduler(
        ((first as Provider<*>).get() as Executor),
        ((second as Provider<*>).get() as BackendRegistry),
        ((fifth as InstanceProvider).get() as WorkScheduler),
        ((third as Provider<*>).get() as EventStore),
        (fourth as Provider<*>).get() as SynchronizationGuard
        )

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // The setup result is handled on the main looper with all five stored arguments.
        Handler(Looper.getMainLooper()).post(
            BillingSetupRunnable(billingResult, first as Activity, second as BillingClient, third as String?, fourth as k_2, fifth as e))
    }

    override fun onBillingServiceDisconnected() {
        // On disconnect only the callback is forwarded, also on the main looper.
        Handler(Looper.getMainLooper()).post(ViewPostRunnable(fifth as e, 28))
    }

}
