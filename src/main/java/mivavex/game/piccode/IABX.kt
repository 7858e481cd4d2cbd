/*
 * Drives one-off in-app purchases through the Play Billing client, from a product id asked for by
 * the game to the billing screen, and on to crediting and consuming what was bought. purchase
 * stores the requested id in pid_to_purchase and then creates the client, reconnects it, or goes
 * straight on, depending on its state. Once setup reports OK, that id is looked up with a
 * product-details query. The query callback caches the returned details and launches the billing
 * flow for the one that matches. Finished purchases come back through onPurchasesUpdated, where
 * ids of the form topupN pass N to main.gem_topup and each purchase token is consumed.
 */
package mivavex.game.piccode

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import java.util.regex.Pattern


/**
 * Serves as both the connection listener and the purchase listener of the client it builds, so
 * setup results and purchase results both return into this object.
 */
class IABX(val main: Main) : BillingClientStateListener, PurchasesUpdatedListener {
    private var billingClient: BillingClient? = null
    /**
     * Id waiting to be bought, kept across the asynchronous connect and query steps; purchase sets
     * it and launching the billing flow clears it, so a non-empty value means a purchase is still
     * pending.
     */
    var pid_to_purchase = ""
    /**
     * Details from every successful query, keyed by product id; entries are added or replaced,
     * never removed here.
     */
    var productlist: HashMap<String, ProductDetails> = HashMap()

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "onBillingSetupFinished: OK +++++++++++++")
            // Resumes a purchase that was requested before the connection was ready; without this
            // a purchase asked for while connecting would be dropped.
            if (pid_to_purchase.isNotEmpty())
                purchase2(pid_to_purchase)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Log.w(TAG, "onBillingSetupFinished: BILLING UNAVAILABLE")
            // Both this case and other errors show an alert through main; the other-error alert
            // includes the numeric response code.
            main.alert(msg = "ไม่สามารถเริ่มกระบวนการชำระเงินได้ (BILLING UNAVAILABLE)")
        }
         else {
            Log.e(TAG, "onBillingSetupFinished: ERROR ${billingResult.responseCode}")
            main.alert(msg = "ไม่สามารถเริ่มกระบวนการชำระเงินได้ (ERROR ${billingResult.responseCode})")
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.w(TAG, "onBillingServiceDisconnected -----------")
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.i(TAG, "onPurchasesUpdated: +++++++++++++")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list with OK is ignored; non-OK results, such as a user cancel, are only
            // logged and nothing is credited.
            if (purchases != null)
                for (purchase in purchases) {
                    purchase_handle(purchase)
                }
        } else {
            Log.w(TAG, "onPurchasesUpdated: [NOT-COMPLETE] responseCode = ${billingResult.responseCode}")
        }
    }

    private fun purchase_handle(purchase: Purchase) {
        Log.i(TAG, "purchase_handle: ${purchase.products.size} product [state: ${purchase.purchaseState}]")

        // Pending and other states are skipped, so only PURCHASED orders are credited and
        // consumed.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            for (s in purchase.products) {
                Log.i(TAG, "purchase_handle: ${s} [state: ${purchase.purchaseState}]")
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // product ids of the form "topupN" credit N gems
                    val mm = topup_pattern.matcher(s)
                    // matches() needs the whole id to fit, so "topup50" gives 50 while "xtopup5"
                    // gives nothing; "topup0" parses to 0 and credits nothing.
                    if (mm.matches()) {
                        val gm = Integer.parseInt(mm.group(1) ?: "0")
                        if (gm > 0) {
                            main.gem_topup(gm)
                        }
                    }

                    // The token is consumed for each product in a purchased order, topup or not;
                    // consuming is what lets a one-off product be bought again.
                    val consumeParams: ConsumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                    billingClient?.consumeAsync(consumeParams) { _, _ -> }
                }
            }
        }
    }

    /**
     * Group 1 captures the digits after "topup".
     */
    val topup_pattern= Pattern.compile("topup([0-9]+)")

    /**
     * Id of the most recent details query, compared with pid_to_purchase in the callback to decide
     * whether a missing product deserves an alert.
     */
    private var get_productdetails_pid = ""


    /**
     * Builds the client only once, with pending purchases enabled and this object receiving
     * updates; the connection result arrives in onBillingSetupFinished.
     */
    private fun billingClient_init(){
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(main)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build()

            billingClient?.startConnection(this)
        }
    }

    /**
     * Three cases: no client means build and connect, a client that is not ready is reconnected,
     * and a ready client queries at once. In the first two, onBillingSetupFinished continues with
     * pid_to_purchase. An empty pid clears any pending purchase and returns.
     */
    fun purchase(pid:String){
        Log.i(TAG, "purchase: $pid")

        pid_to_purchase=pid
        if (pid.isEmpty())
            return
        if (billingClient==null)
            billingClient_init()
        else if (!billingClient!!.isReady) {
            billingClient?.startConnection(this)
        }
        else purchase2(pid)
    }
    /**
     * Only starts the details query; the launch happens later in the query callback.
     */
    private fun purchase2(pid:String) {
        Log.i(TAG, "purchase_pid: $pid: launchBillingFlow")
        get_productdetails(pid)
    }

    private fun purchase2(productDetails:ProductDetails) {
        // Clearing first marks the request as handled, so a later setup callback does not start it
        // again.
        pid_to_purchase=""

        Log.i(TAG, "purchase2: productDetails.pid = ${productDetails.productId}")

        val productDetailsParamsList =
                mutableListOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                .build()
                )

        val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()


        // Launch the billing flow
        Log.i(TAG, "purchase2: launching.. ")
        // The only caller is the query callback, which runs only once the client was ready, so the
        // client is set here. The result is just logged; the outcome arrives in
        // onPurchasesUpdated.
        val result=billingClient!!.launchBillingFlow(main,billingFlowParams)
        Log.i(TAG, "purchase2: launchBillingFlow result = ${result}")

    }

    private fun get_productdetails(pid:String) {
        get_productdetails_pid=pid
        if (pid=="")
            return

        Log.i(TAG, "get_productdetails: ${pid}")

        // When the client is not ready, nothing is queried and no alert is shown.
        if (billingClient!=null && billingClient!!.isReady) {
            val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    listOf(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(pid)
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()
                                    )
                            )
                            .build()

            billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                // check billingResult
                // process returned productDetailsList
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "get_productdetails: response +++++++++++")
                    var pp_to_purchase:ProductDetails?=null
                    for (pp in productDetailsList) {
                        Log.i(TAG, "get_productdetails: response: ${pp.productId}")
                        productlist[pp.productId] = pp
                        // Matching uses pid_to_purchase at callback time rather than the queried
                        // pid, so a request that was changed or cleared in the meantime is not
                        // launched.
                        if (pp.productId==pid_to_purchase )
                            pp_to_purchase=pp
                    }
                    if (pp_to_purchase!=null)
                        purchase2(pp_to_purchase)
                    else if (pid_to_purchase.isNotEmpty() && pid_to_purchase==get_productdetails_pid)
                        main.alert("ไม่สามารถชำระเงินได้","PRODUCT NOT FOUND!")
                } else {
                    // Query errors are only logged.
                    Log.e(TAG, "get_productdetails: ERROR ${billingResult.responseCode}")
                }
            }
        }
    }


    companion object {
        val TAG = "IABX"
        val BILLING_LICENSE_KEY="YOUR_BILLING_LICENSE_KEY"
        val BILLING_MERCHANT_ID="YOUR_MERCHANT_ID"
    }

}
