// Stand-in for the Google Play billing client (3.x API): no billing service can be reached here.
// It connects at once and answers as a store where nothing is paid: it knows no products, owns
// nothing, and a billing flow ends with USER_CANCELED. Only a test's own call may add products and
// owned purchases, or let the next billing flow complete a purchase. Answers arrive on the main
// thread, as the real client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean completeNextPurchase;

    /** Test only: the store offers this product. */
    public static void addProduct(String sku, String type, String price) {
        products.put(sku, new SkuDetails(sku, type, price));
    }

    /** Test only: the user already owns this product (purchased and acknowledged). */
    public static void addOwnedPurchase(String sku, String type) {
        Purchase purchase = new Purchase(sku, type, "token-" + sku);
        purchase.acknowledged = true;
        owned.add(purchase);
    }

    /** Test only: the next billing flow is paid instead of cancelled. */
    public static void completeNextPurchase() {
        completeNextPurchase = true;
    }

    /** Test only: back to an empty store. */
    public static void reset() {
        products.clear();
        owned.clear();
        completeNextPurchase = false;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here. The real client uses it to bind to the Play billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub. The real 3.x build() throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always reports OK and never calls onBillingServiceDisconnected, unlike the real client,
        // whose setup can fail or drop.
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.type.equals(params.type)) found.add(details);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.type.equals(skuType)) found.add(purchase);
        }
        return new Purchase.PurchasesResult(found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(details.getSku())) {
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return new BillingResult(BillingResponseCode.OK);
            }
        }
        if (completeNextPurchase) {
            completeNextPurchase = false;
            Purchase purchase = new Purchase(details.getSku(), details.type, "token-" + details.getSku());
            owned.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
