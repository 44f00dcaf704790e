/*
 * Keeps a premium flag in shared preferences in step with Play Billing for one lifetime in-app SKU
 * and offers subclasses a hook to redraw. On first creation one BillingClient is built and
 * connected; when setup finishes it caches the SKU's price and queries purchase history, and that
 * history decides the stored flag. A purchase starts with startInAppPurchasing, which fetches SKU
 * details and opens the billing flow for a matching id. Results arrive in
 * purchasesUpdatedListener, where purchased items are signature-checked, stored as premium and
 * acknowledged. Subclasses override updateUI, which runs after every status change and on each
 * resume.
 */
package evbetra.app.speakerlouder90.utils

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.activities.BaseActivity
import evbetra.app.speakerlouder90.utils.SharedPrefConstant.IS_PREMIUM
import evbetra.app.speakerlouder90.utils.SharedPrefConstant.PREMIUM_PRICE
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

@Suppress("unused")
open class IAPBaseActivity : BaseActivity() {

    /**
     * Shows a long toast; used for billing errors and for pending or unspecified purchase states.
     */
    private fun mLongToast(msg: String){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    // IAP Features

    private val KEY_FACTORY_ALGORITHM = "RSA"
    /**
     * RSA over a SHA-1 digest; verify uses it to check the signature of a purchase's JSON.
     */
    private val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * Shared by every instance of this activity and its subclasses, so setup runs only while no
     * client exists.
     */
    companion object{
        /**
         * Built by the first activity that finds it null, so that activity is the context and its
         * purchasesUpdatedListener receives every later purchase result.
         */
        var billingClient: BillingClient? = null
    }


    private val billingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            log("billingClientStateListener : responseCode = " + billingResult.responseCode)
            // On success the price is cached; the single-space id is not empty, so error codes
            // still raise toasts, but no SKU equals it, so no purchase flow starts.
            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                productDetail(" ")
            }
            // History is queried whatever the setup code was, so a failed setup still ends in one
            // of the history listener's toast branches.
            billingClient?.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryResponseListener)
        }
        override fun onBillingServiceDisconnected() {
            log("billingClientStateListener : onBillingServiceDisconnected : Disconnected from the Client")
        }
    }

    /**
     * Sets the premium flag from the full purchase history: true only if any record carries the
     * lifetime SKU.
     */
    protected val purchaseHistoryResponseListener = object : PurchaseHistoryResponseListener {
        override fun onPurchaseHistoryResponse(
            billingResult: BillingResult,
            purchaseHistoryRecordList: List<PurchaseHistoryRecord?>?
        ) {
            log("purchaseHistoryResponseListener = " + billingResult.responseCode)
            when (billingResult.responseCode) {
                // A disconnected service or missing connection shows a toast and leaves the stored
                // flag unchanged.
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ->
                    mLongToast(getString(R.string.e_google_account))
                BillingClient.BillingResponseCode.OK -> {
                    var premiumStatus = false
                    // With a null or empty list premiumStatus stays false, so an OK response with
                    // no records stores false over any earlier true.
                    if(!purchaseHistoryRecordList.isNullOrEmpty()){
                        for (s in purchaseHistoryRecordList) {
                            // The !! throws if the list holds a null entry.
                            log("purchaseHistoryResponseListener : Already Purchased : id = " +  s!!.sku)
                            if(s.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") premiumStatus = true
                        }
                    }
                    sharedPrefManager?.putBoolean(IS_PREMIUM, premiumStatus)
                    updateUI(premiumStatus)
                }
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                    mLongToast(getString(R.string.e_internet))
                else -> mLongToast(billingResult.debugMessage + " ResponseCode " +  billingResult.responseCode)
            }
        }
    }

    /**
     * Receives results of the billing flow; codes other than OK and ITEM_ALREADY_OWNED, such as a
     * user cancel, are ignored.
     */
    private val purchasesUpdatedListener = object : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase?>?) {
            log("purchasesUpdatedListener : responseCode = " + billingResult.responseCode)
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    if (purchases != null) {
                        for (purchase in purchases) handlePurchase(purchase)
                    }
                }
                // Owning the item already marks premium without a signature check, then
                // acknowledges each lifetime entry, since an unacknowledged purchase can be
                // refunded by Play.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    sharedPrefManager?.putBoolean(IS_PREMIUM, true)
                    updateUI(true)
                    purchases?.let {
                        for (p in purchases) {
                            if (p != null) {
                                if(p.sku == "com.smoothmobile.loudvolumeboost.lifetimepass"){
                                    acknowledgePurchase(p)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first instance to run here creates and connects the shared client; later activities
     * reuse it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        className = "IAPBaseActivity"
        log("onCreate")
        super.onCreate(savedInstanceState)
        if(billingClient == null) setupBillingClient()
    }

    override fun onResume() {
        log("onResume")
        super.onResume()
        // Until some billing callback has stored the key, onResume does not call updateUI.
        if(sharedPrefManager?.contain(IS_PREMIUM) == true) {
            val premiumStatus = sharedPrefManager?.getBoolean(IS_PREMIUM,false)!!
            log("onResume : premiumStatus = $premiumStatus")
            updateUI(premiumStatus)
        }
    }

    override fun onDestroy() {
        log("onDestroy")
        super.onDestroy()
    }

    /**
     * The client stays unready right after startConnection, because setup completes asynchronously
     * in billingClientStateListener.
     */
    private fun setupBillingClient() {
        log("setupBillingClient")
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        billingClient?.startConnection(billingClientStateListener)
        log("setupBillingClient : billingClient.isReady = " + billingClient?.isReady)
    }

    /**
     * Queries details for the one lifetime SKU; an empty id only refreshes the cached price
     * silently, while a non-empty id also launches the flow for a match and shows toasts on
     * errors.
     */
    private fun productDetail(launchBillingFlowID : String) {
        log("productDetail : launchBillingFlowID = $launchBillingFlowID")
        val skuList: MutableList<String> = ArrayList()
        skuList.add("com.smoothmobile.loudvolumeboost.lifetimepass")
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails?>?) {
                    log("productDetail : querySkuDetailsAsync : billingResult.responseCode = " + billingResult.responseCode)
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            // A null list is treated as empty, so nothing is cached or launched.
                            val list: List<SkuDetails?> = skuDetailsList ?: ArrayList()
                            for (skuDetails in list) {
                                log("productDetail : querySkuDetailsAsync : OK : id = " +  skuDetails!!.sku + " : price = " +  skuDetails.price)
                                if(skuDetails.sku == "com.smoothmobile.loudvolumeboost.lifetimepass"){
                                    sharedPrefManager?.putString(PREMIUM_PRICE, skuDetails.price)
                                }
                                // For example, startInAppPurchasing with the lifetime SKU stores
                                // its price and then opens the purchase dialog for it.
                                if(launchBillingFlowID.isNotEmpty() && skuDetails.sku == launchBillingFlowID ) launchBillingFlow(skuDetails)
                            }
                        }

                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> { if(launchBillingFlowID.isNotEmpty()) mLongToast(getString(R.string.e_iap_already_owned)) }
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> { if(launchBillingFlowID.isNotEmpty()) mLongToast(getString(R.string.e_internet)) }
                        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> { if(launchBillingFlowID.isNotEmpty()) mLongToast(getString(R.string.e_google_account)) }
                        else -> { if(launchBillingFlowID.isNotEmpty()) mLongToast(billingResult.debugMessage + " ResponseCode " +  billingResult.responseCode) }
                    }
                }
            })
    }

    /**
     * Public entry point for a purchase; the flow opens only if a returned SKU equals
     * startPurchasingID.
     */
    open fun startInAppPurchasing(startPurchasingID : String) {
        log("startPurchasing : startPurchasingID = $startPurchasingID")
        productDetail(startPurchasingID)
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        log("acknowledgePurchase")
        // Already acknowledged purchases are skipped; the response is only logged, so an
        // acknowledge failure is not retried here.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build(),
                object : AcknowledgePurchaseResponseListener {
                    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                        log("acknowledgeNonConsumablePurchasesAsync response is " + billingResult.debugMessage)
                    }
                })
        }
    }

    /**
     * Reconnecting reruns onBillingSetupFinished, which refreshes the price and re-queries
     * history, so the premium flag is rebuilt.
     */
    fun reStoreBilling() {
        if(billingClient == null) setupBillingClient()
        else billingClient?.startConnection(billingClientStateListener)
    }

    private fun launchBillingFlow(skuDetails: SkuDetails) {
        log("launchBillingFlow : id = " +  skuDetails.sku)
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The result is null when no client exists; only the launch code is logged, and the
        // purchase result comes later through purchasesUpdatedListener.
        val responseCode = billingClient?.launchBillingFlow(this,flowParams)?.responseCode
        log("launchBillingFlow : responseCode = " + responseCode)
    }

    /**
     * The !! throws if the list passed a null purchase.
     */
    private fun handlePurchase(purchase: Purchase?) {
        log("handlePurchase : purchase.purchaseState : " + purchase!!.purchaseState)
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Only the lifetime SKU with a passing signature is stored and acknowledged; any
                // other purchased SKU is left as is.
                if(purchase.sku == "com.smoothmobile.loudvolumeboost.lifetimepass") {
                    if (isSignatureValid(purchase)) {
                        sharedPrefManager?.putBoolean(IS_PREMIUM, true)
                        updateUI(true)
                        acknowledgePurchase(purchase)
                    }
                }
            }
            Purchase.PurchaseState.PENDING -> mLongToast("Purchase PENDING")
            Purchase.PurchaseState.UNSPECIFIED_STATE -> mLongToast("Purchase UNSPECIFIED_STATE")
        }
    }

    /**
     * Checks the purchase's original JSON and signature against the embedded Base64 public key.
     */
    private fun isSignatureValid(purchase: Purchase?): Boolean {
        return verifyPurchase(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplIhbN0zcHJ/By/UGbmtDLGQJteQWsjzm9rncX0akBXrGiq6JWefra3wG2FoOMgX84tGAD17dpXPmszq0JzBfp6Md2i3QWVHbuqlaHdXReE5rsuJVcOKPdD6xITKc0ic+eWsgvw4YLUlWZFZgkslkr9v8HX8IS7syIFWvzd6EPZue/kXcjyQvsRr1NtaV0Sco6ixETT0YYuLPVClNepYzVRQOmG6LdKKWEOX0+KFrzfA/Pe8mm0bw5VjI69h4xaWLJIfSbJwJMve0rMetJwYU+BhIHSOLy288PDNxL6RCQURonj2NmYtxt86ZkoJi7Tca2q3rvxn/577zWWzXEQx/QIDAQAB",purchase!!.originalJson,purchase.signature)
    }

    open fun verifyPurchase(base64PublicKey: String?, signedData: String?, signature: String?): Boolean {
        // Missing signed data always fails.
        if(signedData == null) {
            log("data is null")
            return false
        }
        // An empty signature is accepted; only a present but mismatching one is rejected
        if (!TextUtils.isEmpty(signature) && !verify(generatePublicKey(base64PublicKey), signedData, signature)) {
            log("signature does not match data.")
            return false
        }
        return true
    }

    @Throws(IllegalArgumentException::class)
    open fun generatePublicKey(encodedPublicKey: String?): PublicKey {
        return try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
            keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            log("Invalid key specification.")
            throw IllegalArgumentException(e)
        }
    }

    @SuppressLint("GetInstance")
    open fun verify(publicKey: PublicKey?, signedData: String, signature: String?): Boolean {
        // Bad Base64 in the signature returns false instead of throwing.
        val signatureBytes: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            log("Base64 decoding failed.")
            return false
        }
        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Uses the platform's default charset to turn the JSON into bytes, so it must match
            // the bytes that were signed.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                log("Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            log("NoSuchAlgorithmException.")
        } catch (e: InvalidKeyException) {
            log("Invalid key specification.")
        } catch (e: SignatureException) {
            log("Signature exception.")
        }
        // Reached only after one of the caught exceptions, so any crypto error counts as an
        // invalid signature.
        return false
    }

    /**
     * Does nothing but log; subclasses override it to show or hide premium features.
     */
    open fun updateUI(isPremium: Boolean){ log("updateUI") }

}
