// Stand-in for Play Billing 3 (not served here): the answer of a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
