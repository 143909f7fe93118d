/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library): the
 * store. It answers UNPAID, as for a user who has bought nothing: the connection succeeds, product
 * details come back for every product id asked, purchase queries find no purchases, and a purchase
 * flow shows nothing and ends with USER_CANCELED and no purchase. Every answer is delivered on the
 * main looper, as the library does.
 *
 * It serves both forms the app calls: the newer one of util/Billing (queryProductDetailsAsync,
 * launchBillingFlow, acknowledgePurchase, isFeatureSupported) and the older synchronous
 * queryPurchases(SkuType) of MainActivity (billing 4).
 *
 * Only tests can make it paid: the switches below are package-private, so only code in this
 * package (tests under src/test/java/com/android/billingclient/api) can reach them.
 *   - sTestOwnedPurchases: purchases the store reports as owned, by product type ("inapp"/"subs").
 *   - sTestPurchaseFlowBuys: when true, a purchase flow buys the product: a new unacknowledged
 *     purchase is added to the owned ones and reported to the PurchasesUpdatedListener with OK.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** Test-only: owned purchases by product type; empty = unpaid. */
    static final Map<String, List<Purchase>> sTestOwnedPurchases = new HashMap<>();
    /** Test-only: whether a purchase flow ends with a purchase (true) or USER_CANCELED (false). */
    static boolean sTestPurchaseFlowBuys = false;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (state == CLOSED) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed and can't be reused.")));
            return;
        }
        post(() -> {
            if (state == CLOSED) {
                return;
            }
            state = CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        state = CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported.");
    }

    /** Details for every product asked, whatever its id. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), new QueryProductDetailsResult(new ArrayList<>())));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType()));
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(details)));
    }

    /**
     * Shows nothing. Returns OK (the flow was opened); the PurchasesUpdatedListener then gets
     * USER_CANCELED and no purchases, unless a test switched sTestPurchaseFlowBuys on.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        ProductDetails productDetails = params.getProductDetailsParamsList().get(0).getProductDetails();
        if (!sTestPurchaseFlowBuys) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
            return result(BillingResponseCode.OK, "");
        }
        synchronized (sTestOwnedPurchases) {
            List<Purchase> owned = ownedPurchases(productDetails.getProductType());
            for (Purchase purchase : owned) {
                if (purchase.getSkus().contains(productDetails.getProductId())) {
                    post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned."), null));
                    return result(BillingResponseCode.OK, "");
                }
            }
            Purchase purchase = newPurchase(productDetails.getProductId(), "test-token-" + UUID.randomUUID(), false);
            owned.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        }
        return result(BillingResponseCode.OK, "");
    }

    /** Marks the owned purchase with this token acknowledged; ITEM_NOT_OWNED if there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.")));
            return;
        }
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (sTestOwnedPurchases) {
            for (List<Purchase> owned : sTestOwnedPurchases.values()) {
                for (int i = 0; i < owned.size(); i++) {
                    Purchase purchase = owned.get(i);
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        owned.set(i, newPurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), true));
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult billingResult = result(code, "");
        post(() -> listener.onAcknowledgePurchaseResponse(billingResult));
    }

    /** The older synchronous query (billing 4): the owned purchases of one type. */
    @Deprecated
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected."), null);
        }
        synchronized (sTestOwnedPurchases) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(ownedPurchases(skuType)));
        }
    }

    private static List<Purchase> ownedPurchases(String productType) {
        List<Purchase> owned = sTestOwnedPurchases.get(productType);
        if (owned == null) {
            owned = new ArrayList<>();
            sTestOwnedPurchases.put(productType, owned);
        }
        return owned;
    }

    private Purchase newPurchase(String productId, String token, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject();
            json.put("packageName", context.getPackageName());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("acknowledged", acknowledged);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Older name of ProductType (billing 4), used with queryPurchases. */
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        /** Throws IllegalArgumentException without a context, a listener or pending purchases, as the library does. */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.isOneTimeProductsEnabled()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener);
        }
    }
}
