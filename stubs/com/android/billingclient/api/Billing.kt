// Stand-in for Play Billing (the Play Store is not on these machines): a store whose subscription
// catalogue comes from catalogue.json beside this file. The billing flow answers unpaid (the
// listener gets USER_CANCELED) unless a test's own call has set `BillingClient.paid`; then it
// records a PURCHASED purchase and tells the listener OK. Recorded purchases stay in memory.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /** Whether the billing flow pays; only a test's own call sets it. */
        @Volatile
        var paid = false

        /** Every purchase that the store has recorded. */
        val purchases: MutableList<Purchase> = CopyOnWriteArrayList()

        val catalogue: List<ProductDetails> by lazy {
            val text = BillingClient::class.java.getResourceAsStream("catalogue.json")!!.reader().readText()
            Gson().fromJson(text, Catalogue::class.java).products
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }

    private class Catalogue(val products: List<ProductDetails>)

    @Volatile
    var isReady = false
        private set

    /**
     * Answers at once, on the caller's thread, with OK, whereas the library binds to the Play
     * Store service and calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /**
     * The listener is told before this returns, on the caller's thread, whereas the library shows
     * a purchase screen and reports its outcome later.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val product = params.productDetailsParamsList.first().productDetails
        if (!paid) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null)
            return BillingResult(BillingResponseCode.OK)
        }
        val purchase = Purchase(
            "GPA." + UUID.randomUUID(), UUID.randomUUID().toString(), listOf(product.productId),
            params.obfuscatedAccountId, product.productType, System.currentTimeMillis()
        )
        purchases.add(purchase)
        listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases.firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(
            BillingResult(if (purchase != null) BillingResponseCode.OK else BillingResponseCode.ITEM_UNAVAILABLE)
        )
    }
}

class ProductDetails(val productId: String, val name: String, val productType: String,
                     val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val basePlanId: String, val offerId: String?, val offerToken: String,
                                   val pricingPhases: PricingPhases)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase(val billingPeriod: String, val billingCycleCount: Int, val formattedPrice: String)
}

class Purchase(val orderId: String?, val purchaseToken: String, val products: List<String>,
               val obfuscatedAccountId: String?, val productType: String, val purchaseTime: Long) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    /**
     * Always PURCHASED in this stub, whereas the library's purchases can also be PENDING.
     */
    val purchaseState = PurchaseState.PURCHASED

    @Volatile
    var isAcknowledged = false
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) = ProductDetailsResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    BillingClient.catalogue.filter { pd -> params.productList.any { it.productId == pd.productId && it.productType == pd.productType } }
)

/**
 * Gives every recorded purchase of the type, whatever account id it was made with, whereas the
 * library returns only purchases owned by the device's Play Store account.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = PurchasesResult(
    BillingResult(BillingClient.BillingResponseCode.OK),
    BillingClient.purchases.filter { it.productType == params.productType }
)

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(list: List<Product>) = apply { productList = list }
        fun build() = QueryProductDetailsParams(productList)
    }

    class Product private constructor(val productId: String, val productType: String) {
        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }

        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(id: String) = apply { productId = id }
            fun setProductType(type: String) = apply { productType = type }
            fun build() = Product(productId, productType)
        }
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        private var productType = ""
        fun setProductType(type: String) = apply { productType = type }
        fun build() = QueryPurchasesParams(productType)
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        private var purchaseToken = ""
        fun setPurchaseToken(token: String) = apply { purchaseToken = token }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?
) {
    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        private var accountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun setObfuscatedAccountId(id: String) = apply { accountId = id }
        fun build() = BillingFlowParams(list, accountId)
    }

    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }

        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(details: ProductDetails) = apply { productDetails = details }
            fun setOfferToken(token: String) = apply { offerToken = token }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }
    }
}
