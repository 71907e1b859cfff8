// Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing 1.x): the sku a purchase flow asks for.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static final class Builder {
        private String sku;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        // Only BillingClient.SkuType.INAPP exists here, so the type is not kept.
        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }

    private final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }
}
