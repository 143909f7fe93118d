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
import android.text.TextUtils;

import com.velsarel.android.app.gpxviewer.callback.SimpleCallback;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;
import com.velsarel.android.app.gpxviewer.preference.AppState;
import com.velsarel.android.app.gpxviewer.preference.TrackbookState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.AcknowledgeListener;
import unnamed.AcknowledgeParams;
import unnamed.ApiFailureLog;
import unnamed.ApiFailureLogBuilder;
import unnamed.ApiSuccessLog;
import unnamed.ArrayLists;
import unnamed.BillingChecks;
import unnamed.BillingClient;
import unnamed.BillingClientBuilder;
import unnamed.BillingClientImpl;
import unnamed.BillingClientImplWithListener;
import unnamed.BillingClientStateListener;
import unnamed.BillingFlowParams;
import unnamed.BillingLogger;
import unnamed.BillingResult;
import unnamed.BillingResults;
import unnamed.BroadcastAction;
import unnamed.ClientDetails;
import unnamed.ExtraParams;
import unnamed.FailureReason;
import unnamed.FailureReasonBuilder;
import unnamed.ImmutableObjectList;
import unnamed.Lists;
import unnamed.LogFactory;
import unnamed.MessageBuilder;
import unnamed.OfferDetails;
import unnamed.PendingPurchases;
import unnamed.Product;
import unnamed.ProductDetail;
import unnamed.ProductDetailsListener;
import unnamed.ProductDetailsParams;
import unnamed.ProductDetailsQuery;
import unnamed.ProductDetailsQueryBuilder;
import unnamed.ProductDetailsRequest;
import unnamed.ProductDetailsResult;
import unnamed.ProductInfo;
import unnamed.Purchase;
import unnamed.PurchasesUpdatedListener;
import unnamed.Validator;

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
        BillingClientBuilder billingClientBuilder = new BillingClientBuilder(activity);
        billingClientBuilder.listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchasesList) {
                // Only response code 0 with a non-null list is processed; any other result is
                // dropped without acknowledging anything.
                if (result.responseCode != 0 || purchasesList == null) {
                    return;
                }

                // The listener can fire after deinit has cleared the client, and with no client
                // nothing can be acknowledged, so the update is ignored.
                if (mBillingClient == null) {
                    return;
                }

                for (Purchase purchase : purchasesList) {
                    // purchase state 4 marks a pending purchase
                    int state = purchase.parsedJson.optInt("purchaseState", 1);
                    if (state == 4) {
                        continue;
                    }

                    // A missing flag defaults to true, so only purchases that explicitly report
                    // false are acknowledged; purchases already acknowledged change no state and
                    // trigger no callback.
                    if (!purchase.parsedJson.optBoolean("acknowledged", true)) {
                        final String token = purchase.getPurchaseToken();
                        // A null token returns from the whole listener, so later purchases in the
                        // same list are not acknowledged either.
                        if (token == null) {
                            BillingChecks.fail("Purchase token must be set");
                            return;
                        }

                        AcknowledgeParams acknowledgeParams = new AcknowledgeParams((byte) 2);
                        acknowledgeParams.purchaseToken = token;

                        // The response arrives asynchronously. State changes only after a
                        // successful acknowledgement, so a failed one leaves the app's unlocked
                        // features unchanged, and nothing here retries it.
                        mBillingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgeListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                if (result.responseCode == 0) {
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
        };
        PendingPurchases pendingPurchases = new PendingPurchases((byte) 7);
        billingClientBuilder.pendingPurchases = pendingPurchases;

        // The listener and pending purchases are set just above, so of these three checks only a
        // null activity can stop here. Each check returns after BillingChecks.fail, leaving
        // mBillingClient unchanged.
        if (activity == null) {
            BillingChecks.fail("Please provide a valid Context.");
            return;
        }

        if (billingClientBuilder.listener == null) {
            BillingChecks.fail("Please provide a valid listener for purchases updates.");
            return;
        }

        if (billingClientBuilder.pendingPurchases == null) {
            BillingChecks.fail("Pending purchases for one-time products must be supported.");
            return;
        }

        BillingClientImpl billingClient;
        // useAlternativeClient chooses which implementation is built. Every branch passes the same
        // pending purchases, activity and builder; the listener is passed only where it is
        // non-null.
        if (billingClientBuilder.listener != null) {
            if (billingClientBuilder.useAlternativeClient()) {
                billingClient = new BillingClientImplWithListener(billingClientBuilder.pendingPurchases, activity, billingClientBuilder.listener, billingClientBuilder);
            } else {
                billingClient = new BillingClientImpl(billingClientBuilder.pendingPurchases, activity, billingClientBuilder.listener, billingClientBuilder);
            }
        } else if (billingClientBuilder.useAlternativeClient()) {
            billingClient = new BillingClientImplWithListener(billingClientBuilder.pendingPurchases, activity, billingClientBuilder);
        } else {
            billingClient = new BillingClientImpl(billingClientBuilder.pendingPurchases, activity, billingClientBuilder);
        }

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
        if (mBillingClient == null || !((BillingClientImpl) mBillingClient).isReady()) {
            return;
        }

        // Both branches below log the outcome of the check and leave billingResult set. The test
        // after them continues only when its response code is 0.
        if (skuType.equals("subs")) {
            // check that subscriptions are supported and log the result of the check
            BillingClientImpl billingClientImpl = (BillingClientImpl) mBillingClient;
            BillingResult billingResult;
            if (!billingClientImpl.isServiceConnected()) {
                billingResult = BillingResults.CLIENT_NOT_READY;
                if (billingResult.responseCode != 0) {
                    billingClientImpl.logFailureResult(2, 5, billingResult);
                } else {
                    try {
                        billingClientImpl.logSuccess(LogFactory.createSuccessLog(5, BroadcastAction.BROADCAST_ACTION_UNSPECIFIED));
                    } catch (Throwable e) {
                        BillingLogger.logWarning("BillingClient", "Unable to log.", e);
                    }
                }
            } else {
                // subscriptionsSupported picks between the two shared result constants. A non-zero
                // code produces a failure log carrying that code and the debug message; otherwise
                // a plain success log is built.
                if (billingClientImpl.subscriptionsSupported) {
                    billingResult = BillingResults.FEATURE_SUPPORTED;
                } else {
                    billingResult = BillingResults.FEATURE_NOT_SUPPORTED;
                }

                if (billingResult.responseCode != 0) {
                    ApiFailureLog failureLog = null;
                    try {
                        ApiFailureLogBuilder failureLogBuilder = ApiFailureLog.newBuilder();
                        FailureReasonBuilder reasonBuilder = FailureReason.newBuilder();
                        reasonBuilder.setResponseCode(billingResult.responseCode);
                        String debugMessage = billingResult.debugMessage;
                        reasonBuilder.copyOnWrite();
                        FailureReason.setDebugMessage((FailureReason) reasonBuilder.instance, debugMessage);
                        reasonBuilder.setReasonCode(9);
                        failureLogBuilder.setReason(reasonBuilder);
                        failureLogBuilder.setEventType(5);
                        MessageBuilder detailsBuilder = ClientDetails.newBuilder();
                        detailsBuilder.copyOnWrite();
                        ClientDetails.setClientType((ClientDetails) detailsBuilder.instance, 2);
                        ClientDetails clientDetails = (ClientDetails) detailsBuilder.build();
                        failureLogBuilder.copyOnWrite();
                        ApiFailureLog.setClientDetails((ApiFailureLog) failureLogBuilder.instance, clientDetails);
                        failureLog = (ApiFailureLog) failureLogBuilder.build();
                    } catch (Exception e) {
                        BillingLogger.logWarning("BillingLogger", "Unable to create logging payload", e);
                    }
                    billingClientImpl.logFailure(failureLog);
                } else {
                    ApiSuccessLog successLog = null;
                    try {
                        MessageBuilder successLogBuilder = ApiSuccessLog.newBuilder();
                        successLogBuilder.copyOnWrite();
                        ApiSuccessLog.setEventType((ApiSuccessLog) successLogBuilder.instance, 5);
                        MessageBuilder detailsBuilder = ClientDetails.newBuilder();
                        detailsBuilder.copyOnWrite();
                        ClientDetails.setClientType((ClientDetails) detailsBuilder.instance, 2);
                        ClientDetails clientDetails = (ClientDetails) detailsBuilder.build();
                        successLogBuilder.copyOnWrite();
                        ApiSuccessLog.setClientDetails((ApiSuccessLog) successLogBuilder.instance, clientDetails);
                        successLog = (ApiSuccessLog) successLogBuilder.build();
                    } catch (Exception e) {
                        BillingLogger.logWarning("BillingLogger", "Unable to create logging payload", e);
                    }
                    billingClientImpl.logSuccess(successLog);
                }
            }

            // Any non-zero code ends the launch before a product query is made.
            if (billingResult.responseCode != 0) {
                return;
            }
        }

        // The query always holds exactly one product built from itemId and skuType. With one
        // product, the empty-list and mixed-type checks below pass. Types equal to play_pass_subs
        // are left out of the type comparison.
        ArrayList<Product> products = new ArrayList<>();
        ProductInfo productInfo = new ProductInfo();
        productInfo.productId = itemId;
        productInfo.productType = skuType;
        // skuType "first_party" is rejected before itemId is even checked.
        if ("first_party".equals(skuType)) {
            BillingChecks.fail("Serialized doc id must be provided for first party products.");
            return;
        }

        if (productInfo.productId == null) {
            BillingChecks.fail("Product id must be provided.");
            return;
        }

        Product product = new Product(productInfo);
        products.add(product);
        ProductDetailsQueryBuilder productDetailsQueryBuilder = new ProductDetailsQueryBuilder();

        if (products.isEmpty()) {
            BillingChecks.fail("Product list cannot be empty.");
            return;
        }

        HashSet<String> productTypes = new HashSet<>();
        int productsCount = products.size();
        for (int i = 0; i < productsCount; i++) {
            Product listedProduct = products.get(i);
            if (!"play_pass_subs".equals(listedProduct.productType)) {
                productTypes.add(listedProduct.productType);
            }
        }
        if (productTypes.size() > 1) {
            BillingChecks.fail("All products should be of the same product type.");
            return;
        }

        productDetailsQueryBuilder.productList = Lists.copyOf(products);
        if (productDetailsQueryBuilder.productList == null) {
            BillingChecks.fail("Product list must be set to a non empty list.");
            return;
        }

        ProductDetailsQuery productDetailsQuery = new ProductDetailsQuery(productDetailsQueryBuilder);

        mBillingClient.queryProductDetailsAsync(productDetailsQuery, new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, ProductDetailsResult productDetailsResult) {
                // A failed query ends silently, with no retry and no notice to the caller.
                if (billingResult.responseCode != 0) {
                    return;
                }

                for (Object item : productDetailsResult.productDetailsList) {
                    ProductDetail productDetail = (ProductDetail) item;
                    // Only the first matching detail can launch, because of the break below. For
                    // subscriptions, a match without offer details is skipped, so if no match has
                    // offers nothing opens.
                    if (productDetail.productId.equals(itemId)) {
                        if (skuType.equals("subs") && (productDetail.subscriptionOfferDetails == null || productDetail.subscriptionOfferDetails.size() <= 0)) {
                            continue;
                        }

                        ProductDetailsRequest productParams = new ProductDetailsRequest((byte) 8, false);
                        productParams.productDetails = productDetail;
                        // The one-time offer token is used when present. For subscriptions it is
                        // then replaced by the token of the first subscription offer, so index 0
                        // is always the offer that is bought.
                        if (productDetail.getOneTimeOfferDetails() != null) {
                            String oneTimeOfferToken = productDetail.getOneTimeOfferDetails().offerToken;
                            if (oneTimeOfferToken != null) {
                                productParams.offerToken = oneTimeOfferToken;
                            }
                        }

                        if (skuType.equals("subs")) {
                            List<OfferDetails> subscriptionOfferDetails = productDetail.subscriptionOfferDetails;
                            String offerToken = subscriptionOfferDetails.get(0).offerToken;

                            // An empty token returns from the callback, which ends the loop
                            // without launching.
                            if (TextUtils.isEmpty(offerToken)) {
                                BillingChecks.fail("offerToken can not be empty");
                                return;
                            }
                            productParams.offerToken = offerToken;
                        }

                        // The single parameter object is wrapped in a one-element list. The empty
                        // and null checks below enforce the flow-parameter rules before the flow
                        // params are built.
                        ProductDetailsParams productDetailsParams = new ProductDetailsParams(productParams);
                        Object[] paramsArray = {productDetailsParams};
                        Validator.checkElementsNotNull(1, paramsArray);
                        ImmutableObjectList paramsList = ArrayLists.asList(1, paramsArray);
                        ArrayList<ProductDetailsParams> productDetailsParamsList = new ArrayList<>(paramsList);
                        if (productDetailsParamsList.isEmpty()) {
                            BillingChecks.fail("Details of the products must be provided.");
                            return;
                        }
                        for (ProductDetailsParams listedParams : productDetailsParamsList) {
                            if (listedParams == null) {
                                BillingChecks.fail("ProductDetailsParams cannot be null.");
                                return;
                            }
                        }

                        BillingFlowParams billingFlowParams = new BillingFlowParams();
                        // optString returns an empty string for a missing key, so a detail whose
                        // JSON has no packageName gives false.
                        billingFlowParams.hasPackageName = !productDetailsParamsList.get(0).productDetails.parsedJson.optString("packageName").isEmpty();
                        billingFlowParams.extraParams = new ExtraParams((byte) 16);
                        billingFlowParams.extraItems = new ArrayList<>();
                        billingFlowParams.productDetailsParamsList = Lists.copyOf(productDetailsParamsList);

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
