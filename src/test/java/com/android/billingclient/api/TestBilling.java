package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The billing stand-in's test-only switch: owned purchases and a purchase flow that buys. Tests call reset() in @After. */
public final class TestBilling {
    private TestBilling() {}

    /** The store reports {@code productId} of {@code type} ("inapp"/"subs") as owned and acknowledged. */
    public static void own(String type, String productId) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"owned-" + productId + "\",\"purchaseState\":0,\"acknowledged\":true}";
        synchronized (BillingClient.sTestOwnedPurchases) {
            BillingClient.sTestOwnedPurchases.computeIfAbsent(type, t -> new ArrayList<>()).add(new Purchase(json, ""));
        }
    }

    public static void flowBuys(boolean buys) {
        BillingClient.sTestPurchaseFlowBuys = buys;
    }

    public static void reset() {
        synchronized (BillingClient.sTestOwnedPurchases) {
            BillingClient.sTestOwnedPurchases.clear();
        }
        BillingClient.sTestPurchaseFlowBuys = false;
    }
}
