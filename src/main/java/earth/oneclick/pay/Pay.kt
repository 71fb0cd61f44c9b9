/*
 * Purchases through Google Play Billing: the SKU query, the purchase flow and the message for a
 * billing answer. Where the Play Store is missing the billing service answers BILLING_UNAVAILABLE,
 * so every purchase ends unpaid and the user is told why. A finished purchase is consumed (the
 * donations can be bought again) and reported by PayResultEvent.
 */
package earth.oneclick.pay

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import earth.oneclick.AngApplication
import earth.oneclick.R
import earth.oneclick.event.PayResultEvent
import earth.oneclick.extension.toast
import org.greenrobot.eventbus.EventBus

object Pay {

    private const val TAG = "Pay"

    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        val bought = purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        if (result.responseCode == BillingResponseCode.OK && bought.isNotEmpty()) {
            bought.forEach { consume(it) }
            EventBus.getDefault().post(PayResultEvent(true))
        } else {
            // A pending purchase (OK, nothing bought yet) is not paid either, but needs no message.
            if (result.responseCode != BillingResponseCode.OK) handleResponseCode(result)
            EventBus.getDefault().post(PayResultEvent(false))
        }
    }

    private var client: BillingClient? = null

    private fun client(): BillingClient = client ?: BillingClient.newBuilder(AngApplication.CONTEXT)
        .setListener(purchasesListener)
        .enablePendingPurchases()
        .build()
        .also { client = it }

    /** Runs [then] with OK once the client is connected, or with the answer that kept it from connecting. */
    private fun connected(then: (BillingResult) -> Unit) {
        val c = client()
        if (c.isReady) {
            then(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build())
            return
        }
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = then(result)

            override fun onBillingServiceDisconnected() {
                // The next call connects again.
            }
        })
    }

    /** Asks the store for the in-app items [skus]; the listener gets its answer, or the connection's. */
    fun querySkuDetails(skus: List<String>, listener: SkuDetailsResponseListener) {
        connected { result ->
            if (result.responseCode != BillingResponseCode.OK) {
                listener.onSkuDetailsResponse(result, null)
            } else {
                val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skus)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()
                client().querySkuDetailsAsync(params, listener)
            }
        }
    }

    /** Opens the store's purchase screen for [skuDetails]; the answer says whether it opened. */
    fun pay(activity: Activity, skuDetails: SkuDetails): BillingResult =
        client().launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())

    private fun consume(purchase: Purchase) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client().consumeAsync(params) { result, _ ->
            if (result.responseCode != BillingResponseCode.OK) {
                Log.w(TAG, "consume ${purchase.orderId}: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }

    /** Tells the user the billing answer that left a purchase unpaid. */
    fun handleResponseCode(result: BillingResult) {
        val context = AngApplication.CONTEXT
        val reason = when (result.responseCode) {
            BillingResponseCode.SERVICE_TIMEOUT -> R.string.pay_service_timeout
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> R.string.pay_feature_not_supported
            BillingResponseCode.SERVICE_DISCONNECTED -> R.string.pay_service_disconnected
            BillingResponseCode.USER_CANCELED -> R.string.pay_user_canceled
            BillingResponseCode.SERVICE_UNAVAILABLE -> R.string.pay_service_unavailable
            BillingResponseCode.BILLING_UNAVAILABLE -> R.string.pay_billing_unavailable
            BillingResponseCode.ITEM_UNAVAILABLE -> R.string.pay_item_unavailable
            BillingResponseCode.DEVELOPER_ERROR -> R.string.pay_developer_error
            BillingResponseCode.ITEM_ALREADY_OWNED -> R.string.pay_item_already_owned
            BillingResponseCode.ITEM_NOT_OWNED -> R.string.pay_item_not_owned
            // OK reaches here when the store answered but listed none of the items.
            BillingResponseCode.OK -> R.string.pay_no_item
            else -> R.string.pay_error
        }
        toast(context.getString(R.string.pay_unpaid, context.getString(reason), result.responseCode))
    }
}
