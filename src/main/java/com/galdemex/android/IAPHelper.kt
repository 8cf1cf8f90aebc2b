/*
 * Wraps Google Play Billing for subscription purchases and reports their outcome to the SVIP
 * manager singleton. init must run first: it stores the activity and builds one BillingClient
 * wired to purchasesUpdatedListener. Each suspend operation calls connect on the IO dispatcher
 * before using the client. queryProducts fills three shared tables (product details, offer tokens
 * and the JSON-ready product list), and doPurchase looks its arguments up in the first two.
 * Purchase results arrive asynchronously through the listener, not as return values.
 */
package com.galdemex.android

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.gson.Gson
import com.galdemex.android.SVIPManager.SVIPInstance
import com.galdemex.android.jobj.JSProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds billing state shared by every caller through the lazily created instance from getInstance.
 */
class IAPHelper {
    companion object {
        private var _instance: IAPHelper? = null

        /**
         * Creates the instance on first call and returns that same object afterwards; the check
         * and assignment run without locking.
         */
        fun getInstance(): IAPHelper {
            if (_instance == null) {
                _instance = IAPHelper()
            }
            return _instance!!
        }

    }

    /**
     * Set by init and used as the host of the billing flow, so doPurchase before init throws on
     * this lateinit field.
     */
    private lateinit var activity: Activity
    private var billingClient: BillingClient? = null
    /**
     * Entries are appended by queryProducts and never cleared in this class, so each successful
     * query adds its offers again.
     */
    private val jsProducts: MutableList<JSProduct> = mutableListOf()
    /**
     * Maps a product id to its details, which doPurchase passes into the billing flow.
     */
    private val productDictionary: MutableMap<String, ProductDetails> = mutableMapOf()
    /**
     * Keyed by offer id, or by base plan id when the offer has none, without the product id, so
     * one key per offer or plan across all products.
     */
    private val tokenDict: MutableMap<String, String> = mutableMapOf()


    /**
     * Receives purchase results from the billing flow. With OK and at least one PURCHASED entry it
     * calls onPurchased. With OK but a null list or no PURCHASED entry, the elvis branch reports
     * -100 "no purchases". Any other response code is passed on with its debug message.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.takeIf { list ->
                    list.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                }?.apply {
                    SVIPInstance.getInstance().onPurchased()
                } ?: SVIPInstance.getInstance()
                    .handlePurchaseFailure(-100, "no purchases")
            }

            else -> {
                SVIPInstance.getInstance()
                    .handlePurchaseFailure(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Later calls replace the stored activity but keep the first client; pending purchases are
     * enabled on the builder.
     */
    fun init(activity: Activity) {
        this.activity = activity
        if (billingClient == null) {
            billingClient =
                BillingClient.newBuilder(activity.applicationContext)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build()
        }
    }

    /**
     * Starts a connection only if the client is not ready; the listener just prints the setup
     * result and disconnects.
     */
    private suspend fun connect() {
        if (billingClient!!.isReady == false) {
            val listener: BillingClientStateListener = object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    println("billing client connected ${billingResult.responseCode}")
                }

                override fun onBillingServiceDisconnected() {
                    println("billing client disconnected")
                }
            }
            billingClient!!.startConnection(listener)
        }

        // Returns only once the client reports ready, checking once a second with no time limit,
        // so a failed setup keeps the caller suspended here.
        while (true) {
            if (billingClient!!.isReady) {
                break
            }
            delay(1000)
        }
    }

    /**
     * Serialises the offer list built by queryProducts; before any query this is an empty JSON
     * array.
     */
    fun getProducts(): String {
        return Gson().toJson(jsProducts)
    }

    /**
     * Takes the first number in the text: "US$4.99" gives 4.99, "1,299.00" gives 1 because the
     * comma ends the match, and text without digits gives the Int 0.
     */
    private fun getPrice(formattedPrice: String): Number {
        val regex = "\\d+(\\.\\d+)?".toRegex()
        val matchResult = regex.find(formattedPrice)
        return if (matchResult != null) {
            matchResult.value.toDouble()
        } else {
            0
        }
    }

    /**
     * Returns the order ids of purchased subscriptions whose products include an id containing
     * "svip", or an empty list if the query's response code is not OK.
     */
    suspend fun queryPurchases(): MutableList<String> {
        withContext(Dispatchers.IO) {
            connect()
        }
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        val purchasesResult = withContext(Dispatchers.IO) {
            billingClient!!.queryPurchasesAsync(queryPurchasesParams)
        }
        val ret = mutableListOf<String>()
        if (purchasesResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            return ret
        }
        for (purchase in purchasesResult.purchasesList) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Acknowledges owned purchases that are not yet acknowledged while scanning, as a
                // side effect of the query.
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase.purchaseToken)
                }

                for (productId in purchase.products) {
                    // Adds each matching purchase's order id once, even if several of its products
                    // contain "svip".
                    if (productId.contains("svip")) {
                        ret.add(purchase.orderId!!)
                        break
                    }
                }
            }
        }

        return ret
    }

    /**
     * Loads the products named after login, then hands the SVIP orders already bought to the
     * manager to bind.
     */
    suspend fun parseLoginRespProducts(dict: Map<String, String>, manager: SVIPManager) {
        queryProducts(dict)
        manager.bindPurchase(queryPurchases())
    }

    /**
     * Returns once the request is sent; the callback leaves the result unused.
     */
    private suspend fun acknowledgePurchase(purchaseToken: String) {
        withContext(Dispatchers.IO) {
            connect()
        }

        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken)
        billingClient!!.acknowledgePurchase(acknowledgePurchaseParams.build()) { br: BillingResult ->
        }
    }

    /**
     * The map's keys are product ids and its values are product types, each pair becoming one
     * entry in the details query.
     */
    suspend fun queryProducts(dict: Map<String, String>) {
        println("try query products")
        withContext(Dispatchers.IO) {
            connect()
        }

        println(billingClient!!.isReady)

        val queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder()
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        for (product in dict) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product.key)
                    .setProductType(product.value)
                    .build()
            )
        }
        queryProductDetailsParamsBuilder.setProductList(productList)
        val productDetailsResult = withContext(Dispatchers.IO) {
            billingClient!!.queryProductDetails(queryProductDetailsParamsBuilder.build())
        }
        println("get resp ${productDetailsResult.billingResult.responseCode}")
        if (productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            productDetailsResult.productDetailsList?.apply {
                for (pd in this) {
                    println("product ${pd.productId} ${pd.name}")
                    productDictionary.put(pd.productId, pd)

                    // Every returned product is read as a subscription, so a product without
                    // subscription offers throws here.
                    pd.subscriptionOfferDetails!!.apply {
                        for (offer in this) {
                            println("offer ${offer.offerId}  ${offer.basePlanId}")
                            // The first pricing phase is the opening price; for an offer with a
                            // trial and then a monthly price, the first phase is the trial and the
                            // last is the monthly price.
                            val priceItem = offer.pricingPhases.pricingPhaseList.first()

                            // An offer id yields "product#offer" with the last phase as the later
                            // price; a plain base plan yields "product#plan" with the first price
                            // given twice.
                            if (offer.offerId != null) {
                                tokenDict.put(offer.offerId!!, offer.offerToken)
                                jsProducts.add(
                                    JSProduct(
                                        pd.productId + "#" + offer.offerId,
                                        priceItem.billingPeriod,
                                        priceItem.billingCycleCount,
                                        priceItem.formattedPrice,
                                        offer.pricingPhases.pricingPhaseList.last().formattedPrice
                                    )
                                )
                            } else {
                                tokenDict.put(offer.basePlanId, offer.offerToken)
                                jsProducts.add(
                                    JSProduct(
                                        pd.productId + "#" + offer.basePlanId,
                                        priceItem.billingPeriod,
                                        priceItem.billingCycleCount,
                                        priceItem.formattedPrice,
                                        priceItem.formattedPrice
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } else {
            println("Can not load products ${productDetailsResult.billingResult.responseCode} ${productDetailsResult.billingResult.debugMessage}")
        }
    }

    /**
     * Both ids must already be in the tables filled by queryProducts, or the lookups below throw.
     */
    private suspend fun doPurchase(productId: String, offerId: String) {
        println("try purchase $productId $offerId")
        withContext(Dispatchers.IO) {
            connect()
        }
        val billingFlowParams = BillingFlowParams.newBuilder()
        val productDetailsParamsList =
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDictionary.get(productId)!!)
                    .setOfferToken(tokenDict.get(offerId)!!).build()
            )

        // Passes the current user's token to the flow as the account id, tying the purchase to
        // that user.
        billingFlowParams.setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(
                SVIPInstance.getInstance().user.token
            )

        val br = billingClient!!.launchBillingFlow(activity, billingFlowParams.build())
        println("billing result ${br.responseCode}")
        // The outcome of launching the flow is only printed; the final result reaches
        // purchasesUpdatedListener.
        if (br.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            println("user cancelled")
        }
    }

    fun doPurchase(productId: String) {
        // Splits ids made by queryProducts, for example "plan#monthly" gives product "plan" and
        // offer "monthly"; an id without "#" fails at strs[1] inside the coroutine.
        val strs = productId.split("#")
        GlobalScope.launch {
            doPurchase(strs[0], strs[1])
        }
    }
}
