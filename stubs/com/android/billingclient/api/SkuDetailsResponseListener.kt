// Stand-in for Play Billing 3 (not served here): told the products found.
package com.android.billingclient.api

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails?>?)
}
