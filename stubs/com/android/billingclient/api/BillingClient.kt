// Stand-in for Play Billing 3 (not served here): a store that answers unpaid. Setup OK, no purchase
// history, no products, nobody pays; only a test adds products or purchases (storeProducts,
// storePurchases). Every listener is called later on the main looper, never inside the call.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener?) {
    private val handler = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        handler.post {
            isReady = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    /**
     * Neither this method nor querySkuDetailsAsync checks isReady, and both answer OK even before
     * startConnection. Play Billing reports SERVICE_DISCONNECTED when the client is not ready.
     */
    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = storePurchases.map { PurchaseHistoryRecord(it.originalJson, it.signature) }
        handler.post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val products = storeProducts.filter { it.sku in params.skusList }
        handler.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), products) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchase = storePurchases.firstOrNull { it.sku == params.skuDetails.sku }
        val result = when {
            purchase == null -> BillingResult(BillingResponseCode.USER_CANCELED, "User canceled: nobody pays here")
            purchase.isAcknowledged -> BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned")
            else -> BillingResult(BillingResponseCode.OK)
        }
        val purchases = purchase?.let { listOf(it) }
        handler.post { purchasesUpdatedListener?.onPurchasesUpdated(result, purchases) }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        handler.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var purchasesUpdatedListener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            purchasesUpdatedListener = listener
            return this
        }

        /**
         * Does nothing here. In Play Billing 3, build() throws when pending purchases were not
         * enabled or no listener was set; this build() accepts both.
         */
        fun enablePendingPurchases(): Builder = this

        fun build() = BillingClient(purchasesUpdatedListener)
    }

    companion object {
        /** The products the store offers: only a test adds to it. */
        val storeProducts = mutableListOf<SkuDetails>()

        /** The purchases the store holds: only a test adds to it. */
        val storePurchases = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
