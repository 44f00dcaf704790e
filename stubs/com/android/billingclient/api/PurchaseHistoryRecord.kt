// Stand-in for Play Billing 3 (not served here): a past purchase, read from its JSON like the real one.
package com.android.billingclient.api

import org.json.JSONObject

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    /**
     * Only the product id is read; the real record also gives the token and purchase time.
     */
    val sku: String get() = json.optString("productId")
}
