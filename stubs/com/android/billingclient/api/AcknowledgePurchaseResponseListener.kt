// Stand-in for Play Billing 3 (not served here): told how an acknowledgement ended.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
