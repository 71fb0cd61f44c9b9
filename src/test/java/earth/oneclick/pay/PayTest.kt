/*
 * Purchases: the donate sheet of the classic settings screen, which ends unpaid as no Play Store is
 * here; then purchases that a store answers, through a test-only billing client that sells every
 * item, put into Pay by reflection.
 */
package earth.oneclick.pay

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import earth.oneclick.R
import earth.oneclick.ui.DemoActivity
import earth.oneclick.ui.SimpleSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Each test runs against Pay's static client field. When no store is set, that field is null and
 * Pay answers with code 3, BILLING_UNAVAILABLE. A PaidStore set through useStore answers at once,
 * on the calling thread.
 */
@RunWith(RobolectricTestRunner::class)
class PayTest {

    /**
     * Builds a BillingResult that carries only a response code. Every answer the fake store gives
     * is one of these, so the code is all Pay sees.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Makes a purchase with the fixed token "token-1" and the given purchaseState. The tests pass
     * 1 for one that ends paid and 4 for one that stays pending, as their assertions show. The
     * signature is left empty.
     */
    private fun purchase(state: Int) =
        Purchase("""{"orderId":"GPA.1","productId":"a_pizza","purchaseToken":"token-1","purchaseState":$state}""", "")

    /** Sells every item asked for; each purchase screen ends with [answer] and [purchases]. */
    private inner class PaidStore(val answer: Int, val purchases: List<Purchase>?) : BillingClient() {
        // Tokens of each purchase Pay asked to consume, in order. The tests read it to tell a
        // used-up purchase from one left alone.
        val consumed = mutableListOf<String>()

        // Together with getConnectionState, this is the store's whole connection: it always
        // reports ready and connected.
        override fun isReady() = true
        // Gives each requested sku a detail of type inapp priced €1.00, and answers before
        // returning.
        override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), params.skusList.map {
                SkuDetails("""{"productId":"$it","type":"inapp","price":"€1.00"}""")
            }.toMutableList())
        // Plays the purchase screen without showing anything. It reads Pay's private static
        // purchasesListener, so get(null) needs it to be static, and hands it [answer] and
        // [purchases] at once. Then it returns OK, as a launched flow would.
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
            val listener = Pay::class.java.getDeclaredField("purchasesListener").apply { isAccessible = true }
            (listener.get(null) as PurchasesUpdatedListener).onPurchasesUpdated(result(answer), purchases?.toMutableList())
            return result(BillingResponseCode.OK)
        }
        // Records the token, then reports success, so consuming completes within the same call.
        override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
            consumed += params.purchaseToken
            listener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)
        }
        override fun getConnectionState() = ConnectionState.CONNECTED
        // Calls these tests don't expect throw. Any path through Pay that reaches one fails the
        // test instead of quietly returning a default.
        override fun startConnection(listener: BillingClientStateListener) = unused()
        override fun endConnection() = unused()
        override fun isFeatureSupported(feature: String) = unused()
        override fun queryPurchases(skuType: String) = unused()
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = unused()
        override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) = unused()
        override fun queryPurchaseHistoryAsync(skuType: String, l: PurchaseHistoryResponseListener) = unused()
        override fun queryPurchasesAsync(skuType: String, l: PurchasesResponseListener) = unused()
        private fun unused(): Nothing = throw UnsupportedOperationException()
    }

    /**
     * Replaces Pay's private static client by reflection, so the next activity works with [store].
     * Null leaves no client at all.
     */
    private fun useStore(store: BillingClient?) =
        Pay::class.java.getDeclaredField("client").apply { isAccessible = true }.set(null, store)

    /**
     * Runs after every test, failing ones included, so a store set in one test never reaches the
     * next through the static field.
     */
    @After
    fun noStore() = useStore(null)

    /**
     * Installs the store, creates DemoActivity up to resumed, and taps [button]. It then runs the
     * main looper, so whatever the purchase posted has run before the caller asserts.
     */
    private fun buy(button: Int, store: PaidStore): DemoActivity {
        useStore(store)
        val activity = Robolectric.buildActivity(DemoActivity::class.java).setup().get()
        activity.findViewById<TextView>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun everyDonateSheetItemEndsUnpaidWithTheBillingAnswer() {
        val activity = Robolectric.buildActivity(SimpleSettingsActivity::class.java).setup().get()
        for (item in listOf(R.id.cookie, R.id.coffee, R.id.pizza)) {
            // Cleared each round, so the toast checked at the end belongs to this item and not the
            // one before.
            ShadowToast.reset()
            // The sheet is opened again for each item, because picking an item closes it.
            shadowOf(activity).clickMenuItem(R.id.donate)
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = ShadowDialog.getLatestDialog()
            assertTrue(sheet.isShowing)
            // No store, no prices.
            assertEquals("", sheet.findViewById<TextView>(R.id.coffee_text).text.toString())
            sheet.findViewById<Button>(item).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(sheet.isShowing)
            // Code 3 is BillingResponseCode.BILLING_UNAVAILABLE, and the toast quotes it in
            // brackets.
            assertEquals("Not paid: billing is unavailable on this device (3)", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun paidPurchaseIsConsumedAndClosesTheDemoScreen() {
        // An OK answer with one purchase in state 1. Here Pay consumes the token, finishes the
        // screen and thanks the user.
        val store = PaidStore(BillingResponseCode.OK, listOf(purchase(state = 1)))
        val activity = buy(R.id.pizza, store)
        assertEquals(listOf("token-1"), store.consumed)
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.donate_success_purchase), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledOrPendingPurchaseStaysUnpaid() {
        // USER_CANCELED is code 1, and the toast quotes it. No purchases are passed, so nothing
        // can be consumed.
        val cancelled = PaidStore(BillingResponseCode.USER_CANCELED, null)
        assertFalse(buy(R.id.coffee, cancelled).isFinishing)
        assertEquals("Not paid: the purchase was cancelled (1)", ShadowToast.getTextOfLatestToast())
        assertTrue(cancelled.consumed.isEmpty())

        // Cleared so the count below covers only the pending round.
        ShadowToast.reset()
        // An OK answer, but with state 4. The screen stays open, nothing is consumed and no toast
        // shows at all, which sets this case apart from the cancelled one.
        val pending = PaidStore(BillingResponseCode.OK, listOf(purchase(state = 4)))
        assertFalse(buy(R.id.coffee, pending).isFinishing)
        assertTrue(pending.consumed.isEmpty())
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
