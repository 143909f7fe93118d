/*
 * Wraps a single billing client: init builds it with a purchase-update listener and starts its
 * connection, launchBillingFlow looks up one product's details and opens the purchase screen for
 * it, and deinit ends the connection. Purchases reported to the listener are acknowledged if they
 * are not yet acknowledged. After a successful acknowledgement, subscription products switch on
 * online services and store the purchase token, while other products mark provider items available
 * in settings; the caller's callback then runs. The mBillingClient field is shared by all three
 * methods and by the listener, so init must run before launchBillingFlow.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Billing {
    /**
     * Null until init assigns a client and again after deinit; every method and the purchase
     * listener check it before use.
     */
    private BillingClient mBillingClient = null;

    /**
     * Clearing the field makes later launchBillingFlow calls return at once, and makes the
     * listener drop any updates that still arrive. A second call sees null and does nothing.
     */
    public void deinit() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public BillingClient getBillingClient() {
        return mBillingClient;
    }

    /**
     * Each call builds a new client without ending an earlier one. stateListener receives the
     * outcome of startConnection, and onPurchasesAcknowledgedCallback runs once for every purchase
     * whose acknowledgement returns response code 0.
     */
    public void init(Activity activity, BillingClientStateListener stateListener, SimpleCallback onPurchasesAcknowledgedCallback) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);
        billingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchasesList) {
                // Only response code 0 with a non-null list is processed; any other result is
                // dropped without acknowledging anything.
                if (result.getResponseCode() != 0 || purchasesList == null) {
                    return;
                }

                // The listener can fire after deinit has cleared the client, and with no client
                // nothing can be acknowledged, so the update is ignored.
                if (mBillingClient == null) {
                    return;
                }

                for (Purchase purchase : purchasesList) {
                    // purchase state 4 marks a pending purchase
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        continue;
                    }

                    // A missing flag defaults to true, so only purchases that explicitly report
                    // false are acknowledged; purchases already acknowledged change no state and
                    // trigger no callback.
                    if (!purchase.isAcknowledged()) {
                        final String token = purchase.getPurchaseToken();
                        // A null token makes build() throw, so later purchases in the same list
                        // are not acknowledged either.
                        AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();

                        // The response arrives asynchronously. State changes only after a
                        // successful acknowledgement, so a failed one leaves the app's unlocked
                        // features unchanged, and nothing here retries it.
                        mBillingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                if (result.getResponseCode() == 0) {
                                    // Either subscription SKU turns on online services. Any other
                                    // SKU list is treated as one-time products and passed to both
                                    // provider availability updates.
                                    if (purchase.getSkus().contains("sku_sub_online_services") || purchase.getSkus().contains("sku_sub_trackbook_unlimited")) {
                                        AppState.getInstance().mOnlineServices = true;
                                        TrackbookState.getInstance().updatePurchaseToken(activity, purchase.getPurchaseToken());
                                    } else {
                                        ArrayList<String> purchasedProductsIds = purchase.getSkus();

                                        // update product's availability in settings
                                        AppSettings appSettings = AppSettings.getInstance();
                                        appSettings.updateTMSProviderItemsAvailability(purchasedProductsIds);
                                        appSettings.updateOpenWeatherMapProviderItemsAvailability(purchasedProductsIds);
                                    }

                                    // Runs once per acknowledged purchase, so a list with two
                                    // unacknowledged purchases that both succeed calls it twice.
                                    onPurchasesAcknowledgedCallback.call();
                                }
                            }
                        });
                    }
                }
            }
        });
        billingClientBuilder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());

        // build() throws IllegalArgumentException for a null activity, leaving mBillingClient
        // unchanged.
        BillingClient billingClient = billingClientBuilder.build();

        // The field is assigned before startConnection so the listener's null check passes.
        // launchBillingFlow still returns early until the client reports isReady.
        mBillingClient = billingClient;
        mBillingClient.startConnection(stateListener);
    }

    /**
     * Returns silently if the client is missing or not ready, so the caller gets no error. For
     * skuType "subs", subscription support is checked first. Product details are then queried
     * asynchronously, and the purchase screen opens from the callback only for a detail whose id
     * equals itemId.
     */
    public void launchBillingFlow(Activity activity, String skuType, String itemId) {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            return;
        }

        if (skuType.equals("subs")) {
            // check that subscriptions are supported
            BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

            // Any non-zero code ends the launch before a product query is made.
            if (billingResult.getResponseCode() != 0) {
                return;
            }
        }

        // The query always holds exactly one product built from itemId and skuType; build()
        // throws IllegalArgumentException for a null itemId.
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(itemId).setProductType(skuType).build());
        QueryProductDetailsParams productDetailsQuery = QueryProductDetailsParams.newBuilder().setProductList(products).build();

        mBillingClient.queryProductDetailsAsync(productDetailsQuery, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                // A failed query ends silently, with no retry and no notice to the caller.
                if (billingResult.getResponseCode() != 0) {
                    return;
                }

                for (Object item : productDetailsResult.getProductDetailsList()) {
                    ProductDetails productDetail = (ProductDetails) item;
                    // Only the first matching detail can launch, because of the break below. For
                    // subscriptions, a match without offer details is skipped, so if no match has
                    // offers nothing opens.
                    if (productDetail.getProductId().equals(itemId)) {
                        if (skuType.equals("subs") && (productDetail.getSubscriptionOfferDetails() == null || productDetail.getSubscriptionOfferDetails().size() <= 0)) {
                            continue;
                        }

                        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
                        productParams.setProductDetails(productDetail);
                        // The one-time offer token is used when present. For subscriptions it is
                        // then replaced by the token of the first subscription offer, so index 0
                        // is always the offer that is bought.
                        if (productDetail.getOneTimePurchaseOfferDetails() != null) {
                            String oneTimeOfferToken = productDetail.getOneTimePurchaseOfferDetails().getOfferToken();
                            if (oneTimeOfferToken != null) {
                                productParams.setOfferToken(oneTimeOfferToken);
                            }
                        }

                        if (skuType.equals("subs")) {
                            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetail.getSubscriptionOfferDetails();
                            String offerToken = subscriptionOfferDetails.get(0).getOfferToken();

                            // An empty token makes setOfferToken throw IllegalArgumentException,
                            // so nothing is launched.
                            productParams.setOfferToken(offerToken);
                        }

                        // The single parameter object is wrapped in a one-element list.
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productParams.build())).build();

                        // The break stops the loop after one launch, so a second detail with the
                        // same id never opens a second purchase screen.
                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        break;
                    }
                }
            }
        });
    }
}
