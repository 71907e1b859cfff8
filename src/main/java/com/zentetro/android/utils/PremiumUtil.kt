/*
 * Wraps Google Play Billing for the single in-app ad-free item. PremiumUtil holds one lazily built
 * BillingClient, whose purchase listener sets the in-memory adFree flag. PremiumUtil.hasAdFree
 * refreshes that flag from owned purchases once the client connects. The extension functions
 * connect a client, start the purchase flow for AD_FREE_SKU and check owned purchases; the last
 * two act on a connected client.
 */
package com.zentetro.android.utils

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.zentetro.android.ScheduledApplication

interface PremiumListener {
    /**
     * error marks a failed connection; hasAdFree then carries the last known value.
     */
    fun onResult(hasAdFree: Boolean, error: Boolean)
}

interface ConnectionListener {
    fun onConnect()
}

/**
 * Starts the connection when the client is not ready; onConnect runs once setup succeeds.
 */
fun BillingClient.connect(listener: ConnectionListener) {
    // When the client is already connected, the listener runs at once and synchronously.
    if (isReady) {
        listener.onConnect()
        return
    }
    startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(responseCode: Int) {
            // Any other setup code leaves the listener uncalled, and a later disconnect is
            // ignored, so the caller gets no failure signal.
            if (responseCode == BillingClient.BillingResponse.OK) {
                listener.onConnect()
            }
        }

        override fun onBillingServiceDisconnected() {}
    })
}

fun BillingClient.buyAdFree(activity: Activity) {
    launchBillingFlow(activity, BillingFlowParams.newBuilder()
            .setSku(PremiumUtil.AD_FREE_SKU)
            .setType(BillingClient.SkuType.INAPP)
            .build())
}

/**
 * Reads the in-app purchases the client has cached; a null list counts as not owned.
 */
fun BillingClient.hasAdFree(): Boolean =
        queryPurchases(BillingClient.SkuType.INAPP).purchasesList?.any { it.sku == PremiumUtil.AD_FREE_SKU } ?: false

object PremiumUtil {
    const val AD_FREE_SKU = "ad_free"

    /**
     * Held only in memory, so it starts false in each process until a purchase or a hasAdFree
     * check sets it.
     */
    private var adFree = false
    private var billingClient: BillingClient? = null

    fun getHasAdFree(): Boolean = adFree

    fun setHasAdFree(value: Boolean) {
        adFree = value
    }

    /**
     * One shared client; its listener records a bought or already owned ad-free item.
     */
    fun getBillingClient(): BillingClient {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(ScheduledApplication.appContext).setListener { responseCode, purchases ->
                if ((responseCode == BillingClient.BillingResponse.OK && purchases?.any { it.sku == AD_FREE_SKU } == true) ||
                        responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    adFree = true
                }
            }.build()
        }
        return billingClient!!
    }

    /**
     * Answers from the owned purchases; error is true when the client cannot connect.
     */
    fun hasAdFree(listener: PremiumListener) {
        val client = getBillingClient()
        // A connection is started on every call, even when the client is already connected.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    adFree = client.hasAdFree()
                    listener.onResult(adFree, false)
                } else {
                    // Reports the cached flag, which stays false unless something set it earlier
                    // in this process.
                    listener.onResult(adFree, true)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
}
