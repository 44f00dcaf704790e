// Stand-in for Play Billing 3 (not served here): a product, read from its JSON like the real one.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val price: String get() = json.optString("price")
}
