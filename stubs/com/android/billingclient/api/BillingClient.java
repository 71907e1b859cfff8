// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing 1.x). Setup succeeds and it answers
// unpaid: nothing is owned or buyable unless a test's own call (makeBuyableForTest, giveOwnedForTest) says so.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // Process-wide state, changed only by the test calls below.
    private static final Set<String> buyable = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static final Set<String> owned = Collections.synchronizedSet(new LinkedHashSet<String>());

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here. The library's builder keeps it to bind to the Play Billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always succeeds, and isReady is true at once, even before the posted callback runs.
     * The library stays not ready until its service connection is made.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No purchase screen is shown. The result depends only on the test-set sku sets, and a buyable
     * sku becomes owned at once.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        final int responseCode;
        final List<Purchase> purchases;
        if (owned.contains(sku)) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
            purchases = null;
        } else if (buyable.contains(sku)) {
            owned.add(sku);
            responseCode = BillingResponse.OK;
            purchases = new ArrayList<>();
            purchases.add(new Purchase(sku));
        } else {
            responseCode = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(responseCode, purchases);
            }
        });
        return responseCode;
    }

    /**
     * The sku type is ignored, and every owned sku is returned with OK.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (String sku : owned) {
                purchases.add(new Purchase(sku));
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    // Test-only: the app never calls these.

    public static void makeBuyableForTest(String sku) {
        buyable.add(sku);
    }

    public static void giveOwnedForTest(String sku) {
        owned.add(sku);
    }

    public static void resetForTest() {
        buyable.clear();
        owned.clear();
    }
}
