// Stand-in for Play Billing's SkuDetailsParams, which can't be had here.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {

    private List<String> skusList = new ArrayList<>();

    private SkuDetailsParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        /** The store stand-in sells in-app products only. */
        public Builder setType(String type) {
            return this;
        }

        /**
         * No type is needed here; Play Billing's build() throws when no type was set.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
