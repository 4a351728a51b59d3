package app

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.login.FeatureFragment
import app.login.LoginFragment
import app.login.LoginFragment2
import app.login.SettingsFragment
import app.viewmodel.SessionStore
import app.zaltedor.android.MainApplication
import app.zaltedor.android.R
import app.utils.AppColors
import app.zaltedor.android.network.API
import app.zaltedor.android.network.APIData
import app.zaltedor.android.network.ApiInterface
import app.zaltedor.android.network.RemoteDataSource
import app.zaltedor.android.network.models.iap.IAPTransactionModel
import app.zaltedor.android.network.response.settingsResponse.SettingsResponse
import app.zaltedor.android.ui.activities.HomeActivity
import backend.Backend
import com.android.billingclient.api.*
import iap.PremiumAccessHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Test-only Play client (MainApplication.client is internal for this): connects at once, owns the
 * purchases a test puts in [owned], offers the products in [details], opens a purchase sheet that
 * takes no payment (only counted in [launched]), and records acknowledgements.
 */
class FakeBillingClient(vararg owned: Purchase) : BillingClient() {
    /**
     * A mutable copy, so tests can add or clear owned purchases later.
     */
    val owned = owned.toMutableList()
    val acknowledged = mutableListOf<String>()
    val details = mutableListOf<ProductDetails>()
    var launched = 0
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    /**
     * The answer for product queries with no details and for optional features.
     */
    private val none = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE).build()

    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    /**
     * Connects synchronously, before startConnection returns.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, owned.toMutableList())
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(ok)
    }
    /**
     * With no details set, the product is reported unavailable with an empty list.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        if (details.isEmpty()) listener.onProductDetailsResponse(none, mutableListOf()) else listener.onProductDetailsResponse(ok, details.toMutableList())
    /**
     * Reports OK and counts the launch but never delivers a purchase. Tests deliver purchases
     * themselves.
     */
    override fun launchBillingFlow(activity: android.app.Activity, params: BillingFlowParams) = ok.also { launched++ }
    override fun endConnection() {}
    override fun isFeatureSupported(feature: String) = none
    override fun showAlternativeBillingOnlyInformationDialog(a: android.app.Activity, l: AlternativeBillingOnlyInformationDialogListener) = none
    override fun showExternalOfferInformationDialog(a: android.app.Activity, l: ExternalOfferInformationDialogListener) = none
    override fun showInAppMessages(a: android.app.Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = none
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unused()
    /**
     * Any call the tests should not reach fails loudly.
     */
    private fun unused(): Unit = throw UnsupportedOperationException()
}

/** The app as the IAP tests drive it: settings and sign-in from the backend stand-in, the settings screen, its rows. */
object Iap {
    /**
     * The cast fails unless the application is MainApplication.
     */
    val app get() = RuntimeEnvironment.getApplication() as MainApplication
    /**
     * A new API instance on each access.
     */
    private val api get() = RemoteDataSource().buildApi(ApiInterface::class.java)

    /** A Play purchase as the store reports it (Play's JSON purchaseState 4 reads as PENDING, others as PURCHASED). */
    fun purchase(product: String, token: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
        """{"orderId":"GPA.$token","packageName":"app.zaltedor.android","productId":"$product","purchaseTime":1700000000000,""" +
            """"purchaseState":$state,"purchaseToken":"$token","acknowledged":$acknowledged}""", "sig-$token"
    )

    /** A one-time product as Play describes it (its constructor is package-private). */
    fun product(id: String): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"$id","type":"inapp","title":"$id","name":"$id","description":"",""" +
                """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"EUR","formattedPrice":"€0.99"}}"""
        )

    fun loadSettings(edit: SettingsResponse.() -> Unit = {}) =
        APIData.getInstance().setSettingsData(runBlocking { api.getSettings(Backend.masterToken()) }.apply(edit))

    /**
     * Tokens are stored through SessionStore, not through APIData as in Home.signIn.
     */
    fun signIn() = SessionStore().persistTokens(runBlocking {
        api.login(Backend.masterToken(), hashMapOf("email_address" to "reader@zaltedor.example", "password" to "reader-pass-1", "login_type" to 0))
    })

    fun openSettings(): SettingsFragment {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        activity.addFragment(fragment)
        // Waits until the fragment's view exists, so its rows can be searched.
        AppTest.waitFor { fragment.view != null }
        return fragment
    }

    fun top(fragment: SettingsFragment) = fragment.requireActivity().supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun click(fragment: Fragment, text: String) =
        views(fragment.requireView()).first { it is TextView && it.text.toString() == text }.performClick()

    /** Taps the offline-mode toggle (premium "settings"/"offline_mode" in the data) to switch it on. */
    fun tapOffline(fragment: SettingsFragment) {
        // Set off first, so performClick always toggles it on whatever the stored state. This
        // takes the first Switch on the screen as the offline toggle.
        views(fragment.requireView()).filterIsInstance<Switch>().first().apply { isChecked = false }.performClick()
    }

    /**
     * Offline mode counts as on when the app's stored network status says so.
     */
    fun offlineOn() = AppColors.getNetworkStatus(app)

    /**
     * Only a dialog still showing counts, so a dismissed one reads as null.
     */
    fun alert(): String? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)
        ?.takeIf { it.isShowing }?.let { shadowOf(it).title.toString() }
}

@RunWith(RobolectricTestRunner::class)
class PremiumGateJobTest {
    @Before fun start() { AppTest.backend() }
    @After fun stop() = Backend.stop()

    /** A free row just runs; a premium row asks for login, then (signed in, not bought) opens the purchase screen. */
    @Test
    fun settingsRowsPassThePremiumGate() {
        Iap.loadSettings()
        val settings = Iap.openSettings()
        Iap.click(settings, "Appearance")
        assertTrue(AppTest.waitFor { Iap.top(settings) is FeatureFragment })

        Iap.tapOffline(settings)
        // Not signed in: the gate asks for login, and offline mode stays off.
        assertTrue(AppTest.waitFor { Iap.top(settings) is LoginFragment })
        assertFalse(Iap.offlineOn())

        Iap.signIn()
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.top(settings) is LoginFragment2 })
        // The purchase screen is opened for feature "settings".
        assertEquals("settings", Iap.top(settings)!!.requireArguments().getString("feature_id"))
        assertFalse(Iap.offlineOn())
    }

    /** The gate's other outcomes: Play-owned but not in the backend, pending, refunded, no login system, IAP off. */
    @Test
    fun gateOutcomes() {
        Iap.loadSettings()
        Iap.signIn()
        // Owned and acknowledged in Play, but the backend has no record of it yet.
        val play = FakeBillingClient(Iap.purchase("zaltedor_offline", "play-1", acknowledged = true))
        Iap.app.client = play
        var settings = Iap.openSettings()
        // Bought in Play but unknown to this user's backend records: the account-mismatch alert, nothing unlocked.
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.alert() == "Purchase cannot be completed" })
        assertFalse(Iap.offlineOn())
        // Dismissed, so alert() cannot match this dialog again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Recorded but awaiting verification: the pending alert; refunded: the purchase screen again.
        save("pending")
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.alert() == "Purchase pending verification" })
        assertFalse(Iap.offlineOn())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        save("refunded")
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.top(settings) is LoginFragment2 })
        assertFalse(Iap.offlineOn())

        // Without a login system Play decides: owned unlocks; not owned opens the purchase screen.
        Iap.loadSettings { general1.login_settings.disable_login_signup_module = 1 }
        // A new settings screen after each settings change.
        settings = Iap.openSettings()
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.offlineOn() })
        // Switched back off by hand, so the next tap has to unlock it again.
        AppColors.saveNetworkStatus(Iap.app, false)
        // With nothing owned, Play reports no purchase.
        play.owned.clear()
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.top(settings) is LoginFragment2 })
        assertFalse(Iap.offlineOn())

        // IAP switched off in the settings: the row runs for anyone.
        Iap.loadSettings { billing.subscription_add_ons.iap.status = 0 }
        settings = Iap.openSettings()
        Iap.tapOffline(settings)
        assertTrue(AppTest.waitFor { Iap.offlineOn() })
    }

    /** A backend record of the offline product for the signed-in user, in [state]. */
    private fun save(state: String) = assertTrue(PremiumAccessHelper.sendTransactionToBackend(
        API.BASE_URL + "iap/save-transaction",
        IAPTransactionModel("android", "android", "device", "zaltedor_offline", "backend-1", null, null, 0, false, purchase_state = state),
        PremiumAccessHelper.getAuthorizationHeader(Iap.app), Backend.masterToken()
    ))
}
