// Stand-in for Play Billing 3 (not served here): a purchase, read from its JSON like the real one.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    /**
     * This reads only "purchaseToken"; the real library first reads "token".
     */
    val purchaseToken: String get() = json.optString("purchaseToken")

    /** In the JSON 0 is purchased and 4 pending; like the real library, anything but pending reads as PURCHASED. */
    val purchaseState: Int
        get() = if (json.optInt("purchaseState", 0) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    /** Like the real library, a purchase whose JSON has no "acknowledged" reads as acknowledged. */
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
