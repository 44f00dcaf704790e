// Stand-in for Play Billing 3 (not served here): told how a billing flow ended.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase?>?)
}
