/*
 * Sells and tracks a premium upgrade through Google Play Billing: two subscription products and
 * one one-time product whose ids sit in the companion. Calling show builds and shows the premium
 * dialog, then connectBilling ensures the shared companion billingClient, queryProductDetails
 * fills the synchronized products list, updatePriceViews and bindPrice write prices into the
 * dialog, and a tap on a price runs launchBillingFlow. The Play result comes back to
 * onPurchasesUpdated on the instance that built the shared client; it acknowledges the purchase,
 * then runPurchaseCompletion stores the flag and recreates the activity. checkPremium works apart
 * from this with its own short-lived client, querying subscriptions and then in-app purchases to
 * bring the stored premium flag in line with Play.
 */
package com.alrirel.premium

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.socks.library.KLog
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmField
import kotlin.math.roundToInt

/**
 * The activity is the billing client's context, the host for UI-thread work and the target of
 * recreate after premium changes; callbacks may be null, and every call on it is null-safe.
 */
class PremiumHelper(
    private val activity: Activity,
    private val callbacks: Callbacks?
) : PurchasesUpdatedListener {

    companion object {
        /**
         * Ids are read each time queryProductDetails builds its requests, so reassigning these
         * vars before a query changes which products are loaded; PREMIUM_6M is bound to the yearly
         * slot by updatePriceViews through its billing period, not its name.
         */
        @JvmField var PREMIUM_1M = "remove_ads_1m"
        var PREMIUM_6M = "remove_ads_12m"
        var PREMIUM_LIFETIME = "remove_ads_lifetime"

        /**
         * Lives in the companion, so one client is shared by all instances; the instance whose
         * buildBillingClient created it receives onPurchasesUpdated.
         */
        @JvmField
        internal var billingClient: BillingClient? = null

        /**
         * Acknowledges only the purchases not yet acknowledged and closes the client once all
         * their callbacks have returned, or at once if none are pending; the premium flag is then
         * reconciled without waiting for those callbacks.
         */
        private fun acknowledgePurchases(
            client: BillingClient,
            activity: Activity,
            purchases: List<Purchase>,
            recreateIfChanged: Boolean
        ) {
            val pending = purchases.filterNot { it.isAcknowledged }
            if (pending.isEmpty()) {
                client.endConnection()
            } else {
                // Each callback decrements, success or not, so with two pending purchases the
                // second callback to return ends the connection, exactly once.
                val remaining = AtomicInteger(pending.size)
                pending.forEach { purchase ->
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    client.acknowledgePurchase(params) { ack ->
                        if (ack.responseCode != BillingResponseCode.OK) {
                            KLog.w("acknowledgePurchase failed: ${ack.responseCode}")
                        }
                        if (remaining.decrementAndGet() == 0) client.endConnection()
                    }
                }
            }

            // Premium means at least one PURCHASED purchase was passed in; an empty list clears a
            // stored true flag.
            val hasPremium = purchases.isNotEmpty()
            val wasPremium = PremiumPreferenceDataManager.isPremium(activity)
            if (hasPremium != wasPremium) {
                PremiumPreferenceDataManager.setPremium(activity, hasPremium)
                if (recreateIfChanged) {
                    // recreate has to run on the UI thread; runOnUiThread runs it directly when
                    // already there and posts it otherwise.
                    activity.runOnUiThread { activity.recreate() }
                }
            }
        }
    }

    /**
     * Uses a separate client with a no-op listener, so purchase updates never reach
     * onPurchasesUpdated from here. Subscriptions win: in-app purchases are queried only when no
     * subscription is PURCHASED. Each failure path ends the connection and leaves the stored flag
     * unchanged.
     */
    fun checkPremium(recreateIfChanged: Boolean) {
        val client = BillingClient.newBuilder(activity)
            .setListener { _, _ -> }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingResponseCode.OK) {
                    KLog.w("Billing setup failed: ${billingResult.responseCode}")
                    client.endConnection()
                    return
                }

                // Active sono abbonamenti
                val paramsSubs = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                client.queryPurchasesAsync(paramsSubs) { subsResult: BillingResult, subsList: List<Purchase> ->
                    if (subsResult.responseCode != BillingResponseCode.OK) {
                        KLog.w("queryPurchases(SUBS) failed: ${subsResult.responseCode}")
                        client.endConnection()
                        return@queryPurchasesAsync
                    }

                    // PENDING purchases are excluded, so a purchase still awaiting payment grants
                    // nothing.
                    val activeSubs = subsList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    if (activeSubs.isNotEmpty()) {
                        acknowledgePurchases(client, activity, activeSubs, recreateIfChanged)
                        return@queryPurchasesAsync
                    }

                    // Se non ci sono abbonamenti, controlla in-app (lifetime)
                    val paramsInApp = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    client.queryPurchasesAsync(paramsInApp) { inAppResult, inAppList ->
                        if (inAppResult.responseCode != BillingResponseCode.OK) {
                            KLog.w("queryPurchases(INAPP) failed: ${inAppResult.responseCode}")
                            client.endConnection()
                            return@queryPurchasesAsync
                        }

                        val active = inAppList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        // Called even with an empty list; that is the path that clears the flag
                        // when neither subscriptions nor in-app purchases are active.
                        acknowledgePurchases(client, activity, active, recreateIfChanged)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                // Potresti ritentare la connessione qui se vuoi
            }
        })
    }

    /**
     * Created by createDialog inside show; price views are looked up in it, so binding before show
     * finds no views and sets nothing.
     */
    private var dialog: AlertDialog? = null
    /**
     * Appended by two async query callbacks that may overlap, hence the synchronized list; it is
     * never cleared, so a repeated query adds the same products again.
     */
    private val products: MutableList<ProductDetails> =
        Collections.synchronizedList(mutableListOf<ProductDetails>())
    /**
     * Zero means the dialog uses the activity's own theme.
     */
    private var themeResId: Int = 0

    interface Callbacks {
        fun onBought(params: Bundle)
        fun onShow()
    }

    /**
     * The dialog must be created and shown before connectBilling, because price binding finds its
     * views through the dialog. Tapping the more-info text replaces it with the full content.
     */
    fun show() {
        callbacks?.onShow()
        createDialog()
        dialog!!.show()
        connectBilling()

        // More info
        dialog?.findViewById<TextView>(R.id.moreInfoTextView)?.apply {
            setOnClickListener { _ ->
                text = context.getString(R.string.more_info_content)
            }
        }

        // Close
        dialog?.findViewById<ImageView>(R.id.closeButton)?.setOnClickListener { dialog!!.dismiss() }
    }

    /**
     * Ends the shared client; the next ensureBillingClient finds it not ready and builds a fresh
     * one.
     */
    fun stopConnection() {
        billingClient?.endConnection()
    }

    /**
     * Consumes every in-app purchase returned on the shared client; each consume callback
     * re-checks premium with recreate enabled and also recreates, so two purchases give two
     * rounds.
     */
    fun consumePremium() {
        ensureBillingClient()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
                billingClient?.queryPurchasesAsync(params) { res, purchases ->
                    for (purchase in purchases) {
                        val consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        billingClient?.consumeAsync(consumeParams) { r, _ ->
                            activity.runOnUiThread {
                                checkPremium(true)
                                activity.recreate()
                            }
                        }
                    }
                }
                billingClient?.endConnection()
            }

            override fun onBillingServiceDisconnected() {
                // Potresti ritentare la connessione qui se vuoi
            }
        })
    }

    /**
     * Fetches product details into products without touching views, so a later show can reuse them
     * through connectBilling's fast path while this client stays connected.
     */
    fun loadPrices() {
        ensureBillingClient()
        activity.runOnUiThread {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    KLog.e(billingClient?.isReady)
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        queryProductDetails(false)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Potresti ritentare la connessione qui se vuoi
                }
            })
        }
    }

    private fun connectBilling() {
        ensureBillingClient()
        // Three entries are the two subscriptions plus the lifetime product; if they are already
        // loaded on a connected client, views are bound with no new query.
        if (billingClient?.isReady == true && products.size >= 3) {
            updatePriceViews()
            return
        }
        // The client is connected first and the query runs only after a successful setup.
        if (!billingClient!!.isReady) {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        queryProductDetails(true)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // Potresti ritentare la connessione qui se vuoi
                }
            })
            return
        }
        // Connected but fewer than three products loaded: query again, and the results are
        // appended to what is there.
        queryProductDetails(true)
    }

    /**
     * Handles only the first PURCHASED purchase; errors, cancellations, empty lists and purchases
     * that are only pending return with no effect. Completion runs after the acknowledge callback
     * even when the acknowledge failed.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>?
    ) {
        KLog.d(billingResult)
        if (billingResult.responseCode != BillingResponseCode.OK || purchaseList.isNullOrEmpty()) return
        val purchase = purchaseList.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED } ?: return

        if (purchase.isAcknowledged) {
            runPurchaseCompletion(purchase)
            return
        }

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient?.acknowledgePurchase(params) { ack ->
            if (ack.responseCode != BillingResponseCode.OK) {
                KLog.w("acknowledgePurchase failed: ${ack.responseCode}")
            }
            runPurchaseCompletion(purchase)
        }
    }

    /**
     * Exceptions from the caller's onBought are caught so the flag is still stored and the
     * activity still recreated; the bundle carries the first product id under "product", or null
     * if there is none.
     */
    private fun runPurchaseCompletion(purchase: Purchase) {
        activity.runOnUiThread {
            PremiumPreferenceDataManager.setPremium(activity, true)
            try {
                val b = Bundle()
                b.putString("product", purchase.products.firstOrNull())

                callbacks?.onBought(b)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            activity.recreate()
        }
    }

    /**
     * Two independent async queries; each appends its results and, when updatePrice is set,
     * rebinds all views, so binding runs once per result with whatever has arrived so far.
     */
    @Suppress("DEPRECATION")
    private fun queryProductDetails(updatePrice: Boolean) {
        // Subs
        val paramsSubs = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_1M)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_6M)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            )
            .build()
        billingClient?.queryProductDetailsAsync(paramsSubs) { r,
                                                              qr,
                             ->
            KLog.i(r)
            KLog.i(qr.productDetailsList.size)
            KLog.i(billingClient?.isReady)
            synchronized(products) { products.addAll(qr.productDetailsList) }
            if (updatePrice) updatePriceViews()
        }

        // In-app lifetime
        val paramsInApp = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PREMIUM_LIFETIME)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()
        billingClient?.queryProductDetailsAsync(paramsInApp) { r,
                                                               qr,
                             ->
            synchronized(products) { products.addAll(qr.productDetailsList) }
            if (updatePrice) updatePriceViews()
        }
    }

    /**
     * Pricing phases of all offers are flattened per product. No phases marks a one-time product,
     * bound to price3 as a single payment. A positive "P1M" phase binds price1 divided by 1 month;
     * a positive "P1Y" phase binds price2 divided by 12. A product with both periods would fill
     * both slots.
     */
    private fun updatePriceViews() {
        activity.runOnUiThread {
            for (i in products.indices) {
                val product = products[i]
                val basePlanId: List<PricingPhase>? = product.subscriptionOfferDetails
                    ?.flatMap { offer -> offer.pricingPhases.pricingPhaseList }

                if (basePlanId.isNullOrEmpty()) {
                    bindPrice(product, 0, dialog?.findViewById<PriceView>(R.id.price3))
                }


                // Billing periods are ISO 8601 durations: "P1M" is one month and "P1Y" one year.
                val oneMonth = basePlanId?.firstOrNull { pricingPhase ->
                    pricingPhase.billingPeriod.equals("P1M", ignoreCase = true) &&
                            pricingPhase.priceAmountMicros > 0
                }
                val oneYear = basePlanId?.firstOrNull { pricingPhase ->
                    pricingPhase.billingPeriod.equals("P1Y", ignoreCase = true) &&
                            pricingPhase.priceAmountMicros > 0
                }
                if (oneMonth != null) bindPrice(
                    product,
                    1,
                    dialog?.findViewById<PriceView>(R.id.price1)
                )
                if (oneYear != null) bindPrice(
                    product,
                    12,
                    dialog?.findViewById<PriceView>(R.id.price2)
                )
            }
        }
    }

    /**
     * Subscriptions take the first positive phase across all offers as the price; any zero-price
     * phase turns on the free-trial mark, and nothing here turns it off. One-time products take
     * the single offer's price.
     */
    private fun bindPrice(productDetails: ProductDetails, months: Int, priceView: PriceView?) {
        val value: Long
        val currency: String
        if (productDetails.productType == BillingClient.ProductType.SUBS) {
            // Prezzo ricorrente
            val recurringPhase: PricingPhase? = productDetails.subscriptionOfferDetails
                ?.flatMap { offer -> offer.pricingPhases.pricingPhaseList }
                ?.firstOrNull { it.priceAmountMicros > 0 }

            // Eventuale prezzo di trial (€0)
            val trialPhase: PricingPhase? = productDetails.subscriptionOfferDetails
                ?.flatMap { offer -> offer.pricingPhases.pricingPhaseList }
                ?.firstOrNull { it.priceAmountMicros == 0L }

            if (trialPhase != null) priceView?.setFreeTrial(true)

            value = recurringPhase?.priceAmountMicros ?: 0L
            currency = recurringPhase?.priceCurrencyCode ?: ""
        } else {
            value = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
            currency = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        }

        // Play reports micros: 59_990_000 becomes 59.99.
        val priceValue = value.toDouble() / 1_000_000

        priceView?.setPrice(priceValue.toString())
        priceView?.setCurrency(currency)
        if (months > 0) {
            var monthlyValue = priceValue / months
            // Rounds to cents: 59.99 / 12 = 4.99916…, times 100 is 499.916, rounded to 500, giving
            // 5.0, which is shown as "5.0".
            monthlyValue = (monthlyValue * 100).roundToInt() / 100.0
            priceView?.setMonthlyPrice("$monthlyValue / ${activity.getString(R.string.month)}")
        } else {
            priceView?.setMonthlyPrice(activity.getString(R.string.pay_only_once))
        }

        // A tap starts the purchase of exactly the product bound to this view.
        priceView?.setOnClickListener { _ ->

            launchBillingFlow(productDetails)
        }
    }

    /**
     * Each call builds a new dialog and replaces the field, so lookups then refer to the latest
     * one.
     */
    private fun createDialog() {
        val builder: AlertDialog.Builder = if (themeResId != 0) {
            val contextThemeWrapper = ContextThemeWrapper(activity, themeResId)

            AlertDialog.Builder(contextThemeWrapper)
        } else {
            AlertDialog.Builder(activity)
        }

        dialog = builder
            .setView(LayoutInflater.from(activity).inflate(R.layout.dialog_premium, null))
            .create()
    }

    /**
     * Subscriptions need an offer token and the first offer's token is used; one-time products
     * have no subscription offers, so the token is empty and none is set. The dialog closes right
     * after launch, and the outcome arrives in onPurchasesUpdated.
     */
    private fun launchBillingFlow(productDetails: ProductDetails) {
        KLog.d()

        val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""

        val productDetailsParams = ProductDetailsParams.newBuilder().apply {
            if (offerToken.isNotEmpty()) {
                setOfferToken(offerToken)
            }
        }

        val productDetailsParamsList = listOf(
            productDetailsParams
                .setProductDetails(productDetails)
                .build()
        )

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        KLog.d(billingClient?.launchBillingFlow(activity, flowParams))
        dialog?.dismiss()
    }

    /**
     * A client that is null or not ready is replaced by a new unconnected one, so callers must
     * start its connection themselves.
     */
    private fun ensureBillingClient() {
        if (billingClient == null || billingClient?.isReady != true) {
            billingClient = buildBillingClient()
        }
    }

    /**
     * Pending one-time purchases are enabled, so purchases can arrive as PENDING;
     * onPurchasesUpdated skips them until they reach PURCHASED.
     */
    private fun buildBillingClient(): BillingClient {
        return BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
    }
}
