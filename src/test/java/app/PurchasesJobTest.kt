package app

import android.view.ViewGroup
import app.login.LoginFragment2
import app.login.SettingsFragment
import app.zaltedor.android.MainApplication
import backend.Backend
import billing.BillingUpdateListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.appmysite.baselibrary.bottomsheet.BottomSheetCommonFragment
import iap.PurchaseCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PurchasesJobTest {
    @Before fun start() { AppTest.backend() }
    @After fun stop() = Backend.stop()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    /**
     * Each saved transaction becomes "token@userId", so "buy-1@1" means token buy-1 saved for user
     * 1. Being a set, a purchase saved twice still shows once.
     */
    private fun saved() = Backend.transactions().map { it["purchase_token"].asString + "@" + it["users_id"].asString }.toSet()

    /** Signed in with [play] as the store: Settings -> Offline mode opens the purchase screen. */
    private fun purchaseScreen(play: FakeBillingClient): SettingsFragment {
        // Settings and sign-in come before the client swap. The fake is installed before the
        // screen opens, so the screen's Buy launches through it and play.launched counts it.
        Iap.loadSettings()
        Iap.signIn()
        Iap.app.client = play
        return Iap.openSettings().also {
            Iap.tapOffline(it)
            assertTrue(AppTest.waitFor { Iap.top(it) is LoginFragment2 })
        }
    }

    /** Buy opens Play's sheet; the purchase Play then reports is acknowledged and saved, and the screen's row runs. */
    @Test
    fun purchaseIsAcknowledgedSavedAndUnlocks() {
        val play = FakeBillingClient().apply { details += Iap.product("zaltedor_offline") }
        val settings = purchaseScreen(play)
        Iap.click(Iap.top(settings)!!, "Buy")
        assertTrue(AppTest.waitFor { play.launched == 1 })
        assertFalse(Iap.offlineOn())

        // The user has paid: Play's listener in MainApplication hands the purchase to both listeners it feeds.
        val bought = mutableListOf(Iap.purchase("zaltedor_offline", "buy-1"))
        // Both listeners receive the same purchase list, yet the next line expects a single
        // acknowledgement of buy-1.
        BillingUpdateListener(Iap.app).onPurchasesUpdated(result(BillingResponseCode.OK), bought)
        Iap.app.purchaseListener!!.onPurchasesUpdated(result(BillingResponseCode.OK), bought)
        assertEquals(listOf("buy-1"), play.acknowledged)
        assertTrue(AppTest.waitFor { Iap.offlineOn() })
        // User id 1 is the account Iap.signIn() signed in.
        assertEquals(setOf("buy-1@1"), saved())
        // Once unlocked, the purchase screen is no longer on top.
        assertFalse(Iap.top(settings) is LoginFragment2)
    }

    /** A purchase whose save the backend refuses (its sessions ended) closes the loader and shows the purchase error, whichever listener runs first; nothing unlocks. */
    @Test
    fun refusedSaveShowsTheErrorAndUnlocksNothing() {
        val play = FakeBillingClient().apply { details += Iap.product("zaltedor_offline") }
        val settings = purchaseScreen(play)
        val content = settings.requireActivity().findViewById<ViewGroup>(android.R.id.content)!!
        val views = content.childCount
        // Restarting the backend ends the sessions the signed-in user held, so the save of the
        // purchase is refused.
        Backend.stop()
        AppTest.backend()
        // The round runs twice: once with the screen's listener before the billing listener, once
        // after it. The idle in between lets the billing listener's refused save finish first.
        for (screenFirst in listOf(true, false)) {
            Iap.click(Iap.top(settings)!!, "Buy")
            // Each round uses its own token, so the two rounds never report the same purchase.
            val bought = mutableListOf(Iap.purchase("zaltedor_offline", "refused-$screenFirst"))
            if (screenFirst) Iap.app.purchaseListener!!.onPurchasesUpdated(result(BillingResponseCode.OK), bought)
            BillingUpdateListener(Iap.app).onPurchasesUpdated(result(BillingResponseCode.OK), bought)
            AppTest.idle(1000)
            if (!screenFirst) Iap.app.purchaseListener!!.onPurchasesUpdated(result(BillingResponseCode.OK), bought)
            assertTrue(AppTest.waitFor { Iap.alert() == "Purchase failed" })
            // The loader the Buy tap added is gone again: the content view has as many children as
            // before.
            assertEquals(views, content.childCount)
            // The alert is dismissed so the next round's Buy is tapped on the screen, not on the
            // dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }
        // Both rounds opened Play's sheet.
        assertEquals(2, play.launched)
        assertFalse(Iap.offlineOn())
        assertTrue(saved().isEmpty())
        // With nothing unlocked, the purchase screen stays open.
        assertTrue(Iap.top(settings) is LoginFragment2)
    }

    /** Sync saves each bought purchase (acknowledging new ones), never a pending one; restore reports the count, 0 without a store. */
    @Test
    fun syncAndRestore() {
        Iap.loadSettings()
        Iap.signIn()
        // The app's own store is kept so it can be put back for the "no store" restore case.
        val store = Iap.app.client
        val play = FakeBillingClient(
            Iap.purchase("zaltedor_offline", "sync-new"),
            Iap.purchase("zaltedor_bookmarks", "sync-old", acknowledged = true),
            Iap.purchase("zaltedor_offline", "sync-wait", state = 4)
        )
        Iap.app.client = play
        MainApplication.syncPurchases(Iap.app)
        // The pending token never appears. The already acknowledged sync-old is still saved, but
        // it is not acknowledged again.
        assertTrue(AppTest.waitFor { saved() == setOf("sync-new@1", "sync-old@1") })
        assertEquals(listOf("sync-new"), play.acknowledged)

        val settings = Iap.openSettings()
        fun restored(): String? {
            Iap.click(settings, "Restore purchases")
            var sheet: BottomSheetCommonFragment? = null
            // Restore goes through the store and the backend, hence the longer 15 second wait.
            AppTest.waitFor(15_000) {
                sheet = settings.requireActivity().supportFragmentManager.fragments.filterIsInstance<BottomSheetCommonFragment>().lastOrNull()
                sheet != null
            }
            // The sheet is dismissed at once so the next call's lastOrNull finds the new sheet,
            // not this one.
            return sheet?.also { it.dismissNow() }?.config?.dialogDescription
        }
        assertEquals("Purchases restored.", restored())
        // Putting the original store back leaves restore with nothing to report.
        Iap.app.client = store
        assertEquals("No purchases to restore.", restored())
    }

    /** BillingUpdateListener by response code and purchase state: only bought purchases are acknowledged and saved. */
    @Test
    fun billingUpdatesByCodeAndState() {
        Iap.loadSettings()
        Iap.signIn()
        val play = FakeBillingClient()
        Iap.app.client = play
        val events = mutableListOf<String>()
        Iap.app.purchaseCallback = object : PurchaseCallback {
            override fun onPurchaseCompleted(purchase: Purchase) { events += "completed " + purchase.purchaseToken }
            override fun onPurchaseEnded() { events += "ended" }
        }
        val listener = BillingUpdateListener(Iap.app)
        fun update(code: Int, vararg purchases: Purchase): List<String> {
            events.clear()
            // Calling with no purchases passes a null list rather than an empty one.
            listener.onPurchasesUpdated(result(code), purchases.toMutableList().takeIf { it.isNotEmpty() })
            AppTest.idle()
            return events.toList()
        }

        // The flow ends for a cancel, an error and an OK without purchases; billing-unavailable only logs.
        assertEquals(listOf("ended"), update(BillingResponseCode.USER_CANCELED))
        assertEquals(listOf("ended"), update(BillingResponseCode.ERROR))
        assertEquals(listOf("ended"), update(BillingResponseCode.OK))
        assertEquals(emptyList<String>(), update(BillingResponseCode.BILLING_UNAVAILABLE))
        // A purchase reported with an error code is neither acknowledged nor saved.
        update(BillingResponseCode.ERROR, Iap.purchase("zaltedor_offline", "err-1"))

        // Pending: nothing granted, acknowledged or saved; unspecified: the flow ends.
        assertEquals(emptyList<String>(), update(BillingResponseCode.OK, Iap.purchase("zaltedor_offline", "pend-1", state = 4)))
        // The override forces UNSPECIFIED_STATE whatever the JSON holds.
        val unspecified = object : Purchase(Iap.purchase("zaltedor_offline", "unsp-1").originalJson, "sig") {
            override fun getPurchaseState() = PurchaseState.UNSPECIFIED_STATE
        }
        assertEquals(listOf("ended"), update(BillingResponseCode.OK, unspecified))
        assertTrue(play.acknowledged.isEmpty())

        // Purchased: a new one is acknowledged first, an acknowledged one completes at once; both are saved.
        assertEquals(listOf("completed new-1"), update(BillingResponseCode.OK, Iap.purchase("zaltedor_offline", "new-1")))
        assertEquals(listOf("completed ack-1"), update(BillingResponseCode.OK, Iap.purchase("zaltedor_bookmarks", "ack-1", acknowledged = true)))
        assertEquals(listOf("new-1"), play.acknowledged)
        assertTrue(AppTest.waitFor { saved() == setOf("new-1@1", "ack-1@1") })
        // This gives any late save time to land before checking that none happened.
        AppTest.idle(500)
        assertFalse(saved().any { it.startsWith("pend-1") || it.startsWith("unsp-1") || it.startsWith("err-1") })
    }
}
