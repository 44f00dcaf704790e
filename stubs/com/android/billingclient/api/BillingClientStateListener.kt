// Stand-in for Play Billing 3 (not served here): told when the store connection is set up.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
