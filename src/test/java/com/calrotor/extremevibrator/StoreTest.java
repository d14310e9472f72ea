/*
 * Opens the store tab of Dashboard against the billing stub and checks which offer panel shows and
 * the prices taken from the stubbed products. It also checks the panel and toast that follow a
 * paid, cancelled or already owned purchase. Each test seeds products or owned purchases before
 * openStore(), because the asserted labels and panels show what the tab found once it opened.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StoreTest extends AppHost {
    /**
     * Root view of the store fragment, set by openStore(); text() reads from it, so every test
     * must open the store first.
     */
    private View store;

    /**
     * Runs before each test and registers four in-app products with fixed prices, so labels such
     * as "Unlock for $9.99" can be matched exactly.
     */
    @Before
    public void offerProducts() {
        BillingClient.addProduct("global_unlock_purchase", BillingClient.SkuType.INAPP, "$9.99");
        BillingClient.addProduct("offer1", BillingClient.SkuType.INAPP, "$1.99");
        BillingClient.addProduct("offer2", BillingClient.SkuType.INAPP, "$3.99");
        BillingClient.addProduct("offer3", BillingClient.SkuType.INAPP, "$5.99");
    }

    private void openStore() {
        Dashboard dashboard = launch().get();
        // Selecting the tab's id brings up the store, whose fragment is then looked up in
        // fragment_container; idle() comes first so the billing stub's answers, which are posted
        // to the main thread, have arrived.
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_store);
        idle();
        // requireView() throws IllegalStateException if the fragment in the container has no view
        // yet.
        store = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView();
    }

    private String text(int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    @Test
    public void mainOfferShowsItsPriceAndAPurchaseShowsTheSuccessPanel() {
        openStore();
        assertEquals(View.VISIBLE, store.findViewById(R.id.mainOfferPanel).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.altOfferPanel).getVisibility());
        assertEquals("Unlock for $9.99", text(R.id.purchase_button));
        assertEquals("Unlock everything, forever", text(R.id.mainOfferHeader));

        // Arms the stub so the next launchBillingFlow records a purchase and answers OK instead of
        // USER_CANCELED.
        BillingClient.completeNextPurchase();
        store.findViewById(R.id.purchase_button).performClick();
        idle();
        assertEquals(View.VISIBLE, store.findViewById(R.id.subscriptionSuccessPanel).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.mainOfferPanel).getVisibility());
        assertEquals("Full experience unlocked. Enjoy", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseModeTwoShowsTheThreeOffersWithPrices() {
        // With purchaseMode set to "2" the three-offer panel replaces the main offer, and each
        // offer shows its own product's price.
        serverConfig("purchaseMode", "2");
        openStore();
        assertEquals(View.VISIBLE, store.findViewById(R.id.altOfferPanel).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.mainOfferPanel).getVisibility());
        assertEquals("$1.99", text(R.id.offerPrice1));
        assertEquals("$5.99", text(R.id.offerPrice3));
        // No purchase is armed, so the stub answers this flow with USER_CANCELED, and the asserted
        // toast is what the store shows after that cancel.
        store.findViewById(R.id.altOffer2).performClick();
        idle();
        assertEquals("Amazing premium features are waiting for you to try out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedProductShowsTheSuccessPanel() {
        // An owned, acknowledged purchase of offer2 is returned by queryPurchases, so the success
        // panel shows without any billing flow.
        BillingClient.addOwnedPurchase("offer2", BillingClient.SkuType.INAPP);
        openStore();
        assertEquals(View.VISIBLE, store.findViewById(R.id.subscriptionSuccessPanel).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.mainOfferPanel).getVisibility());
    }
}
