/*
 * Runs a store screen that sells one-time unlocks or subscriptions through Google Play Billing,
 * with the text and layout chosen by remote-config flags. onViewCreated loads the config
 * repository, then initApp opens the billing connection, then finds the views and wires the
 * buttons. When setup finishes, one asynchronous product query fills the SkuDetails fields and
 * price labels, then checks owned purchases to show either an offer panel or the success panel.
 * Buttons pass a stored SkuDetails to launchPaymentDialog, and the shared purchases listener sends
 * results to handlePurchase, which acknowledges them and shows the success panel.
 */
package com.calrotor.extremevibrator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

public class FragmentStore extends Fragment {
    private BillingClient billingClient;
    private Button purchase_button;
    private ImageView close_button;
    private ProgressBar mainProgressBar;
    ImageView purchase_img;
    /**
     * Filled only by the in-app product query and null until it returns the matching id, so
     * launchPaymentDialog shows a toast if these are tapped too early.
     */
    SkuDetails global_product,global_product_offer1,global_product_offer2,global_product_offer3;
    /**
     * Filled only by the subscription query, which maps vibe_sub_2 to weekly, vibe_sub to monthly
     * and vibe_sub_3 to yearly.
     */
    SkuDetails global_sub_yearly, global_sub_monthly, global_sub_weekly;
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfigRepository remoteConfigRepository;

    /**
     * Prices stay empty until the product query returns, so the length checks below mean "price
     * known yet".
     */
    private String IAP_PRICE = "";
    private String IAP_OFFER1_PRICE = "";
    private String IAP_OFFER2_PRICE = "";
    private String IAP_OFFER3_PRICE = "";
    LinearLayout altOfferPanel , mainOfferPanel,subscriptionSuccessPanel;
    RelativeLayout altLayout3;
    Button switchTabButton;
    TextView offerPrice1, offerPrice2, offerPrice3, free_trial_label;
    /**
     * Read from remote config and used only when no in-app item is owned: 1 shows mainOfferPanel,
     * 2 altOfferPanel, 3 altLayout3, and any other value leaves the panels as they are.
     */
    long purchaseMode;
    private Context ctx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.purchase_global_unlock_dialog, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // ctx must be set first, because InitializeRemoteConfigData and initApp both pass it on.
        ctx = view.getContext();
        InitializeRemoteConfigData();
        mainProgressBar = view.findViewById(R.id.mainProgressBar);
        initApp();
        purchase_button = view.findViewById(R.id.purchase_button);
        switchTabButton = view.findViewById(R.id.switchTabButton);
        close_button = view.findViewById(R.id.close_button);
        close_button.setVisibility(View.GONE);
        purchase_img = view.findViewById(R.id.purchase_img);
        altOfferPanel = view.findViewById(R.id.altOfferPanel);
        mainOfferPanel = view.findViewById(R.id.mainOfferPanel);
        subscriptionSuccessPanel = view.findViewById(R.id.subscriptionSuccessPanel);
        altLayout3 = view.findViewById(R.id.altLayout3);
        RelativeLayout altOffer1 = view.findViewById(R.id.altOffer1);
        RelativeLayout altOffer2 = view.findViewById(R.id.altOffer2);
        RelativeLayout altOffer3 = view.findViewById(R.id.altOffer3);
        Button purchase_button3 = view.findViewById(R.id.purchase_button3);
        offerPrice1 = view.findViewById(R.id.offerPrice1);
        offerPrice2 = view.findViewById(R.id.offerPrice2);
        offerPrice3 = view.findViewById(R.id.offerPrice3);
        TextView altOfferHeader = view.findViewById(R.id.altOfferHeader);
        TextView mainOfferHeader = view.findViewById(R.id.mainOfferHeader);
        free_trial_label = view.findViewById(R.id.free_trial_label);
        // The subscription header is set afterwards, so when both flags are on it replaces the
        // in-app main header.
        if (remoteConfigRepository.getInappPurchaseStatus()) {
            altOfferHeader.setText(remoteConfigRepository.getAltOfferHeader());
            mainOfferHeader.setText(remoteConfigRepository.getMainOfferHeader());
        }
        if (remoteConfigRepository.getSubscriptionStatus()) mainOfferHeader.setText(remoteConfigRepository.getFreeTrialHeader());
        purchaseMode = remoteConfigRepository.getPurchaseMode();
        switchTabButton.setOnClickListener(v -> {
            ((Dashboard) requireActivity()).switchToMassageTab();
        });
        altOffer1.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_1_click", null);
            launchPaymentDialog(global_product_offer1);
        });
        altOffer2.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_2_click", null);
            launchPaymentDialog(global_product_offer2);
        });
        altOffer3.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("offer_3_click", null);
            launchPaymentDialog(global_product_offer3);
        });
        // Uses whatever price is stored at this moment; the product-query callback repeats this
        // same choice once prices arrive.
        if (IAP_PRICE.length() > 0 && !remoteConfigRepository.getSubscriptionStatus()  && remoteConfigRepository.getInappPurchaseStatus()) {
            purchase_button.setText("Unlock for " + IAP_PRICE);
        } else if(remoteConfigRepository.getSubscriptionStatus()){
            purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
        }
        if (remoteConfigRepository.getSubscriptionStatus()) {
            purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
            free_trial_label.setText(remoteConfigRepository.getFreeTrialDisclaimer());
        }

        //purchase button on click
        purchase_button.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("store_fragment_purchase", null);
            // The mode string must equal "weekly", "monthly" or "yearly" exactly; any other value
            // launches no flow.
            if (remoteConfigRepository.getSubscriptionStatus()) {
                if(remoteConfigRepository.getSubscriptionMode().equals("weekly"))  launchPaymentDialog(global_sub_weekly);
                if(remoteConfigRepository.getSubscriptionMode().equals("monthly"))  launchPaymentDialog(global_sub_monthly);
                if(remoteConfigRepository.getSubscriptionMode().equals("yearly"))  launchPaymentDialog(global_sub_yearly);
            } else {
                launchPaymentDialog(global_product);
            }
        });

        //purchase button on click
        purchase_button3.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("store_fragment_purchase_alt_layout", null);
            if (remoteConfigRepository.getSubscriptionStatus()) {
                if(remoteConfigRepository.getSubscriptionMode().equals("weekly"))  launchPaymentDialog(global_sub_weekly);
                if(remoteConfigRepository.getSubscriptionMode().equals("monthly"))  launchPaymentDialog(global_sub_monthly);
                if(remoteConfigRepository.getSubscriptionMode().equals("yearly"))  launchPaymentDialog(global_sub_yearly);
            } else {
                launchPaymentDialog(global_product);
            }
        });
    }

    private void launchPaymentDialog(SkuDetails skuDetails) {
        // A null SkuDetails means the matching product was not loaded, so the user gets a toast
        // instead of a billing flow.
        if (skuDetails != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails).build();
            // The response code is dropped here; the purchase outcome arrives later through the
            // PurchasesUpdatedListener set in setupPayment.
            billingClient.launchBillingFlow(requireActivity(), billingFlowParams).getResponseCode();
        } else {
            Toasty.info(ctx, "Feature not available for now. Restart app and turn on internet", Toast.LENGTH_LONG, true).show();
        }
    }

    private void initApp() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        setupPayment();
    }

    private void setupPayment() {
        // Receives the result of every flow this client launches: OK with a list sends each
        // purchase to handlePurchase, a cancel shows a toast, an already-owned item shows the
        // success panel, and any other code does nothing.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toasty.info(ctx, "Amazing premium features are waiting for you to try out", Toast.LENGTH_LONG, true).show();
            } else if(responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                showPostPurchasePanel();
            }
        };
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(ctx).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // On disconnect it reconnects once; the new connection's callbacks are empty, so
                // products are not queried again through this path.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The in-app flag takes priority: subscriptions are queried only when in-app
                // purchasing is off and the subscription flag is on.
                if (remoteConfigRepository.getInappPurchaseStatus()) {
                    List<String> skuList = new ArrayList<>();
                    skuList.add("global_unlock_purchase");
                    skuList.add("offer1");
                    skuList.add("offer2");
                    skuList.add("offer3");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), (billingResult1, skuDetailsList) -> {
                        // Needs more than three results, so all four requested ids must come back;
                        // with fewer, no field, label or panel is updated.
                        if (skuDetailsList != null && skuDetailsList.size() > 3) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                showLog(skuDetails.getSku() + " price - " + skuDetails.getPrice());
                                if (skuDetails.getSku().equals("global_unlock_purchase")) {
                                    IAP_PRICE = skuDetails.getPrice();
                                    global_product = skuDetails;
                                }
                                if (skuDetails.getSku().equals("offer1")) {
                                    IAP_OFFER1_PRICE = skuDetails.getPrice();
                                    global_product_offer1 = skuDetails;
                                }
                                if (skuDetails.getSku().equals("offer2")) {
                                    IAP_OFFER2_PRICE = skuDetails.getPrice();
                                    global_product_offer2 = skuDetails;
                                }
                                if (skuDetails.getSku().equals("offer3")) {
                                    IAP_OFFER3_PRICE = skuDetails.getPrice();
                                    global_product_offer3 = skuDetails;
                                }
                                if (skuDetails.getSku().equals("insane_mode_unlocked")) {
                                }
                                if (skuDetails.getSku().equals("wild_mode_unlocked")) {
                                }
                            }
                            // Runs after the loop so the owned-purchase check sees the filled
                            // SkuDetails and prices.
                            queryIAPList();
                            if (IAP_PRICE.length() > 0 && !remoteConfigRepository.getSubscriptionStatus()  && remoteConfigRepository.getInappPurchaseStatus()) {
                                purchase_button.setText("Unlock for " + IAP_PRICE);
                            } else if(remoteConfigRepository.getSubscriptionStatus()){
                                purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
                            }

                            // An empty price clears the label instead of leaving the layout's
                            // default text.
                            if (IAP_OFFER1_PRICE.length() > 0) {
                                offerPrice1.setText(IAP_OFFER1_PRICE);
                            } else {
                                offerPrice1.setText("");
                            }
                            if (IAP_OFFER2_PRICE.length() > 0) {
                                offerPrice2.setText(IAP_OFFER2_PRICE);
                            } else {
                                offerPrice2.setText("");
                            }
                            if (IAP_OFFER3_PRICE.length() > 0) {
                                offerPrice3.setText(IAP_OFFER3_PRICE);
                            } else {
                                offerPrice3.setText("");
                            }
                        }
                    });
                } else {

                    if (remoteConfigRepository.getSubscriptionStatus()) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add("vibe_sub_2");
                        skuList.add("vibe_sub");
                        skuList.add("vibe_sub_3");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        billingClient.querySkuDetailsAsync(params.build(), (billingResult12, skuDetailsList) -> {
                            // Needs all three subscription ids to come back before the
                            // owned-subscription check runs; otherwise it only logs.
                            if (skuDetailsList != null && skuDetailsList.size() > 2) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    showLog("Subscription item - " + skuDetails.getSku() + " \nsubscription price - " + skuDetails.getPrice());
                                    if (skuDetails.getSku().equals("vibe_sub_2")) {
                                        global_sub_weekly = skuDetails;
                                    }
                                    if (skuDetails.getSku().equals("vibe_sub")) {
                                        global_sub_monthly = skuDetails;
                                    }
                                    if (skuDetails.getSku().equals("vibe_sub_3")) {
                                        global_sub_yearly = skuDetails;
                                    }
                                }
                                querySubscriptionList();
                            } else {
                                showLog("No IAP subscription found");
                            }
                        });
                    }
                }
            }
        });
    }

    private void hideAllLayouts() {
        // Hides nothing unless every one of the six views is already bound.
        if (subscriptionSuccessPanel != null && altOfferPanel != null && mainOfferPanel != null && altLayout3 != null && free_trial_label != null
                && mainProgressBar != null) {
            subscriptionSuccessPanel.setVisibility(View.GONE);
            altOfferPanel.setVisibility(View.GONE);
            mainOfferPanel.setVisibility(View.GONE);
            altLayout3.setVisibility(View.GONE);
            free_trial_label.setVisibility(View.GONE);
            mainProgressBar.setVisibility(View.GONE);
        }
    }

    private void queryIAPList() {
        // Reads the client's cached in-app purchases synchronously.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchaseList = result.getPurchasesList();
        purchase_img.setVisibility(View.VISIBLE);
        if (purchaseList != null) {
            // Any owned in-app item, whatever its id, leads to the success panel.
            if (purchaseList.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    showLog("IAP ITEM ACTIVE IS - " + purchase.getSku());
                    if (purchase.getSku().equals("offer1")) {
                    }
                    if (purchase.getSku().equals("offer2")) {
                    }
                    if (purchase.getSku().equals("offer3")) {
                    }
                    if (purchase.getSku().equals("global_unlock_purchase")) {
                    }
                    //insane & wild mode unlocked
                    if (purchase.getSku().equals("insane_mode_unlocked")) {
                    }
                    if (purchase.getSku().equals("wild_mode_unlocked")) {
                    }
                }
                showPostPurchasePanel();
            } else {
                // For example, mode 2 hides every panel and shows altOfferPanel; the free-trial
                // label is then shown for every mode value.
                if (purchaseMode == 1) {
                    hideAllLayouts();
                    if (mainOfferPanel != null)
                        mainOfferPanel.setVisibility(View.VISIBLE);
                } else if (purchaseMode == 2) {
                    hideAllLayouts();
                    if (altOfferPanel != null)
                        altOfferPanel.setVisibility(View.VISIBLE);
                } else if (purchaseMode == 3) {
                    hideAllLayouts();
                    if (altLayout3 != null)
                        altLayout3.setVisibility(View.VISIBLE);
                }
                if(free_trial_label!=null) free_trial_label.setVisibility(View.VISIBLE);
            }
        }
    }

    private void querySubscriptionList() {
        purchase_img.setVisibility(View.VISIBLE);
        // Reads the client's cached subscriptions synchronously.
        Purchase.PurchasesResult rs = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchaseList = rs.getPurchasesList();
        if (purchaseList != null) {
            if (purchaseList.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    // Only the three known subscription ids show the success panel; an owned
                    // subscription with any other id leaves the panels unchanged.
                    if (purchase.getSku().equals("vibe_sub_2")) {
                        showPostPurchasePanel();
                    }
                    if (purchase.getSku().equals("vibe_sub")) {
                        showPostPurchasePanel();
                    }
                    if (purchase.getSku().equals("vibe_sub_3")) {
                        showPostPurchasePanel();
                    }
                }
            } else {
                // With no subscriptions, the main offer panel is shown whatever purchaseMode is.
                hideAllLayouts();
                mainOfferPanel.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only completed purchases not yet acknowledged are handled, so pending and
        // already-acknowledged ones produce no UI here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Play Billing refunds purchases that stay unacknowledged, so every new purchase
                // is acknowledged before anything else.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    // The acknowledge result code is not inspected; the panel and toast depend
                    // only on the product id, and an unknown id shows nothing.
                    if (purchase.getSku().equals("offer1")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("offer2")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("offer3")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("global_unlock_purchase")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("vibe_sub_2")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("vibe_sub")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("vibe_sub_3")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("insane_mode_unlocked")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Insane mode unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    } else if (purchase.getSku().equals("wild_mode_unlocked")) {
                        showPostPurchasePanel();
                        Toasty.success(ctx, "Wild mode unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                    }
                });
            }
        }
    }

    private void InitializeRemoteConfigData() {
        // Must run before any repository getter is called; onViewCreated calls it first.
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);
    }


    private void showPostPurchasePanel() {
        // If hideAllLayouts skips because a view is unbound, the offer panels stay visible under
        // the success panel.
        hideAllLayouts();
        purchase_img.setVisibility(View.VISIBLE);
        purchase_img.setImageResource(R.drawable.sub_successful);
        subscriptionSuccessPanel.setVisibility(View.VISIBLE);
    }

    private void showLog(String message) {
        Log.d("vibrator-debug", message);
    }

}
