/*
 * Runs the vibe sync screen, where two devices drive each other's vibration through shared
 * Firestore documents. Each user registers a username, which is stored in shared preferences and
 * as a document in the "vibesync" collection carrying a boolean vibe_switch. The fragment listens
 * to its own document and starts or stops the local pattern when that flag changes. Once a peer
 * username is found, pressing the power button sets the peer's vibe_switch to true and releasing
 * it sets it to false. Access is gated by remote-config flags and by Play Billing entitlements
 * that are loaded asynchronously into fields, so initApp must set up the context, preferences and
 * remote config before anything reads them.
 */
package com.calrotor.extremevibrator;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.bumptech.glide.Glide;
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * All session, billing and UI state lives in instance fields, so it is lost when the fragment
 * instance is recreated and rebuilt from preferences, remote config and billing queries on the
 * next onViewCreated.
 */
public class FragmentVibesync extends Fragment {
    private LinearLayout ads_panel;
    private LinearLayout username_panel;
    private ImageView mCustomAdsImage;
    private RipplePulseLayout pulseLayout;
    /**
     * Assigned in initViews; they are null until initApp has run, so no listener or callback may
     * touch them earlier.
     */
    private TextView connect_username, connect_to, powerMassageTxt;
    private ImageView power_switch, mode_1, mode_2, mode_3, mode_4;
    /**
     * Key "user_registered" holds the chosen username, and its presence alone decides whether the
     * user counts as registered; key "first_vibe_session_completed" is written only after feedback
     * is stored successfully.
     */
    private SharedPreferences sharedpreferences;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Context ctx;
    private Button session_btn;
    /**
     * One Dialog field is shared by every popup, and each show method overwrites it. The close and
     * confirm lambdas read the field when they run, so they dismiss whichever dialog was assigned
     * last.
     */
    private Dialog dialog;
    /**
     * Set to 1 by initializeVibrationMode; startSyncMassage only has a case for 1, so any other
     * value updates the UI without playing a pattern.
     */
    private int activeMode;
    /**
     * 1 means no peer session (the button reads "Connect"), and 2 means connected (the button
     * reads "Stop session"). Only a successful mode-2 lookup sets 2, and stopVibeSession or the
     * connect dialogs reset it to 1.
     */
    private int session_status = 1;
    /**
     * Counts the snapshot events delivered to the listener in realTimeVibeSync. The event that
     * arrives while the count is 0 is the initial state and is skipped.
     */
    private int changeCount = 0;
    /**
     * Kept so onDestroyView can remove the Firestore listener; otherwise snapshot callbacks would
     * keep reaching views after they are gone.
     */
    private ListenerRegistration vibeSyncListener;
    /**
     * The peer's vibe_id while a session is active, otherwise null. It decides whether pressing
     * the power button opens the connect dialog or signals the peer, and whether releasing it
     * sends a stop.
     */
    private String active_session_user = null;
    /**
     * True while the power button shows the on state. startMassage, startSyncMassage and
     * stopMassage update it, and the screen-off receiver reads it.
     */
    private Boolean isMassageOn = false;
    private BillingClient billingClient;

    private FirebaseRemoteConfigRepository remoteConfigRepository;

    private boolean found;

    /**
     * Set only by activateSubscription, so once a subscription is seen it stays true for the life
     * of this fragment instance.
     */
    private boolean isSubActive = false;

    /**
     * Details for the three subscription plans. They stay null until the SUBS details query
     * returns all of them, and launchPaymentDialog treats null as unavailable.
     */
    SkuDetails global_sub_weekly;
    SkuDetails global_sub_monthly;
    SkuDetails global_sub_yearly;

    /**
     * Set only by activateGeneralIAPStatus; it gates the one-off purchase path of the power and
     * session buttons.
     */
    boolean isGeneralPurchaseUnlocked = false;
    SkuDetails global_product;
    SkuDetails global_one_off;

    /**
     * Counts disconnects reported by the first connection's listener. A reconnect is attempted
     * only while the count is at most Config.BILLING_RETRIAL_POLICY.
     */
    int billingRetrialPolicyCount = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with no parent; the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_vibesync, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // initApp must come first because the other two calls use ctx and the mode views it sets
        // up.
        initApp(view);
        initializeVibrationMode();
        // Registers the screen-off receiver; onDestroyView unregisters it, so the two calls must
        // stay paired per view.
        registerWakeLock();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    /**
     * Order matters here. ctx is needed by InitializeRemoteConfigData, and the repository and
     * preferences it creates are read by setupPayment's callbacks, by getAdSwitch and by the
     * listeners. initViews must run before the ad setup, the listeners and the animation that use
     * the view fields.
     */
    private void initApp(View view) {
        ctx = view.getContext();
        InitializeRemoteConfigData();
        setupPayment();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        long adSwitch = remoteConfigRepository.getAdSwitch();
        initViews(view);
        // An ad switch of 2 shows the custom image ad and 3 hides the ad panel. Any other value
        // leaves the layout as inflated, and developer test mode skips both branches.
        if (adSwitch == 2) {
            if (!Config.DEVELOPER_APP_TEST_MODE) {
                initializeAppSwitch2();
            }
        } else {
            if (adSwitch == 3) {
                if (!Config.DEVELOPER_APP_TEST_MODE) {
                    initializeAppSwitch3();
                }
            }
        }
        initializeOnClickListeners();
        startPowerSwitchAnimation();
        // Either prompts for a username or starts listening on the stored one, so the realtime
        // listener is active as soon as a registered user opens the screen.
        showSessionCreateUsernameDialog();
        pulseLayout.startRippleAnimation();
    }

    /**
     * Builds the billing client and connects to it. Once connected, it fetches product details for
     * either the in-app items or the subscriptions, chosen by remote config, and then checks owned
     * purchases to set the entitlement flags. Every step is asynchronous, so both flags read false
     * until their queries finish.
     */
    private void setupPayment() {
        // Receives the results of purchase flows started by launchPaymentDialog. Successful
        // purchases go through handlePurchase. A cancel shows a toast. ITEM_ALREADY_OWNED sets
        // only the general in-app flag, whatever the item's type.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                Toasty.info(ctx, "Try again to unlock premium features", Toasty.LENGTH_SHORT, true).show();
            } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The item is already owned, unlock it
                activateGeneralIAPStatus();
            }
        };

        // The library requires enablePendingPurchases before build(). The listener above is the
        // only path that learns the outcome of a purchase flow.
        billingClient = BillingClient.newBuilder(ctx).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        final BillingClient finalBillingClient0 = billingClient;
        finalBillingClient0.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The in-app check takes priority: when the in-app purchase flag is on,
                    // subscription details are never queried on this connection.
                    if (remoteConfigRepository.getInappPurchaseStatus()) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add("vibe_sync_oneoff_session");
                        skuList.add("global_unlock_purchase");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                (billingResult1, skuDetailsList) -> {
                                    // Any non-empty result is enough here; a SKU that is missing
                                    // from the list just leaves its field null.
                                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                        // Process the result.
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            showLog(skuDetails.getSku() + " price - " + skuDetails.getPrice());
                                            if (skuDetails.getSku().equals("vibe_sync_oneoff_session")) {
                                                global_one_off = skuDetails;
                                            }
                                            if (skuDetails.getSku().equals("global_unlock_purchase")) {
                                                global_product = skuDetails;
                                            }
                                        }
                                        // Owned in-app purchases are checked only after the
                                        // details arrive, so an empty or failed details query also
                                        // skips this ownership check.
                                        queryIAP();
                                    } else {
                                        showLog("no IAP found");
                                    }
                                }
                        );
                    } else {
                        // Reached only when in-app purchases are off in remote config. When both
                        // flags are off, no products are loaded and both entitlement flags stay
                        // false.
                        if (remoteConfigRepository.getSubscriptionStatus()) {
                            List<String> skuList = new ArrayList<>();
                            skuList.add("vibe_sub_2");
                            skuList.add("vibe_sub");
                            skuList.add("vibe_sub_3");
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                            billingClient.querySkuDetailsAsync(params.build(),
                                    (billingResult1, skuDetailsList) -> {
                                        // Requires more than two entries, so all three plans must
                                        // come back. For example, a result holding only vibe_sub
                                        // and vibe_sub_3 stores nothing and skips
                                        // querySubscriptions.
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

                                            querySubscriptions();
                                        } else {
                                            showLog("No IAP subscription found");
                                        }
                                    }
                            );
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The counter is shared across disconnects, so the retry limit covers the whole
                // fragment instance, not a single outage.
                billingRetrialPolicyCount = billingRetrialPolicyCount + 1;
                if (billingRetrialPolicyCount <= Config.BILLING_RETRIAL_POLICY) {
                    final BillingClient finalBillingClient = billingClient;
                    // The retry connection's own disconnect callback is empty, so a second
                    // disconnect on the retried connection triggers no further attempt.
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // On the retry path only the one-off SKU's details are requested,
                                // and owned purchases are read right away instead of inside the
                                // details callback, so the ownership check does not wait for the
                                // details.
                                if (remoteConfigRepository.getInappPurchaseStatus()) {
                                    List<String> skuList = new ArrayList<>();
                                    skuList.add("vibe_sync_oneoff_session");
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                    finalBillingClient.querySkuDetailsAsync(params.build(),
                                            (billingResult1, skuDetailsList) -> {
                                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                                    // Process the result.
                                                    for (SkuDetails skuDetails : skuDetailsList) {
                                                        showLog(skuDetails.getSku() + " price - " + skuDetails.getPrice());
                                                        if (skuDetails.getSku().equals("vibe_sync_oneoff_session")) {
                                                            global_product = skuDetails;
                                                        }
                                                    }
                                                } else {
                                                    showLog("no IAP found");
                                                }
                                            }
                                    );

                                    // queryPurchases returns synchronously from the library's
                                    // local purchase cache, so this runs without a callback.
                                    Purchase.PurchasesResult purchasesResult = finalBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();

                                    if (purchaseList != null && purchaseList.size() > 0) {
                                        // The user has purchased vibe sync
                                        for (Purchase purchase : purchaseList) {
                                            // A purchase of the one-off session SKU sets the
                                            // general in-app flag; other in-app SKUs are ignored
                                            // on this path.
                                            if (purchase.getSku().equals("vibe_sync_oneoff_session")) {
                                                activateGeneralIAPStatus();
                                            }
                                        }

                                    }
                                } else {
                                    if (remoteConfigRepository.getSubscriptionStatus()) {
                                        List<String> skuList = new ArrayList<>();
                                        skuList.add("vibe_sub_2");
                                        skuList.add("vibe_sub");
                                        skuList.add("vibe_sub_3");
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                                        finalBillingClient.querySkuDetailsAsync(params.build(),
                                                (billingResult1, skuDetailsList) -> {
                                                    // Same rule as the first connection: all three plans
                                                    // must be returned before any subscription detail is
                                                    // stored.
                                                    if (skuDetailsList != null && skuDetailsList.size() > 2) {
                                                        // Process the result.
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
                                                    } else {
                                                        showLog("No IAP subscription found");
                                                    }
                                                }
                                        );
                                        // Ownership is read whether or not the details query above
                                        // succeeds, so an existing subscription still unlocks
                                        // access even when prices could not be loaded.
                                        Purchase.PurchasesResult purchasesResult = finalBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                                        List<Purchase> purchaseList = purchasesResult.getPurchasesList();

                                        if (purchaseList != null && purchaseList.size() > 0) {
                                            // The user has subscribed to vibe sync
                                            for (Purchase purchase : purchaseList) {
                                                if (purchase.getSku().equals("vibe_sub_2") ||
                                                        purchase.getSku().equals("vibe_sub") ||
                                                        purchase.getSku().equals("vibe_sub_3")) {
                                                    activateSubscription();
                                                }
                                            }

                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onBillingServiceDisconnected() {
                        }
                    });
                }

            }
        });

    }

    /**
     * Sets isSubActive when any cached SUBS purchase has one of the three plan SKUs. Other SKUs
     * are ignored, and a null or empty list leaves the flag unchanged.
     */
    private void querySubscriptions() {
        BillingClient finalBillingClient = billingClient;
        Purchase.PurchasesResult purchasesResult = finalBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();

        if (purchaseList != null && purchaseList.size() > 0) {
            // The user has subscribed to vibe sync
            for (Purchase purchase : purchaseList) {
                if (purchase.getSku().equals("vibe_sub_2") ||
                        purchase.getSku().equals("vibe_sub") ||
                        purchase.getSku().equals("vibe_sub_3")) {
                    activateSubscription();
                }
            }

        }
    }

    /**
     * Sets the general in-app flag when any cached INAPP purchase is the one-off session or the
     * global unlock. A null or empty list leaves the flag unchanged.
     */
    private void queryIAP(){
        BillingClient finalBillingClient = billingClient;
        Purchase.PurchasesResult purchasesResult = finalBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();

        if (purchaseList != null && purchaseList.size() > 0) {
            // The user has purchased vibe sync
            for (Purchase purchase : purchaseList) {
                if (purchase.getSku().equals("vibe_sync_oneoff_session") ||
                        purchase.getSku().equals("global_unlock_purchase")) {
                    activateGeneralIAPStatus();
                }
            }

        }
    }

    /**
     * Only PURCHASED purchases are handled, so a pending purchase does nothing until the library
     * reports it again in a later state. Flags are granted only inside the acknowledgement
     * callback, so a purchase that is already acknowledged grants nothing here and relies on
     * queryIAP or querySubscriptions.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {

                    // The two in-app SKUs unlock the general flag; only if neither matches is the
                    // purchase checked against the subscription plans.
                    if (purchase.getSku().equals("global_unlock_purchase") ||
                            purchase.getSku().equals("vibe_sync_oneoff_session")) {
                        activateGeneralIAPStatus();
                        Toasty.success(ctx, "Full experience unlocked. Enjoy", Toasty.LENGTH_SHORT, true).show();
                    } else {
                        if (purchase.getSku().equals("vibe_sub_2") ||
                                purchase.getSku().equals("vibe_sub") ||
                                purchase.getSku().equals("vibe_sub_3") ||
                                purchase.getSku().equals("global_unlock_purchase")) {
                            activateSubscription();
                            Toasty.success(ctx, "Full experience unlocked. Enjoy", Toasty.LENGTH_SHORT, true).show();
                        }
                    }

                });
            }
        }
    }

    /**
     * A null SkuDetails means the details never loaded: billing was not connected, the remote flag
     * was off, or the query returned too few items. The user then gets a toast instead of a
     * purchase flow.
     */
    private void launchPaymentDialog(SkuDetails skuDetails) {
        if (skuDetails != null) {
            // Launch the purchase flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The response code is discarded; the result of the flow arrives through the
            // PurchasesUpdatedListener set in setupPayment. requireActivity throws if the fragment
            // is detached.
            billingClient.launchBillingFlow(requireActivity(), billingFlowParams).getResponseCode();
        } else {
            Toasty.info(ctx, "Feature not available for now. Restart app and turn on internet", Toasty.LENGTH_LONG, true).show();
        }
    }

    private void activateSubscription() {
        isSubActive = true;
    }

    private void activateGeneralIAPStatus(){
        isGeneralPurchaseUnlocked = true;
    }

    /**
     * Dynamically registered because screen-off broadcasts are delivered only to receivers
     * registered at runtime. If the massage is on, it reapplies the on-state UI through
     * startMassage. Any exception, such as a null action, is swallowed.
     */
    private BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // When the screen goes off and the massage is still ON,
                    // we restore the massage-on state.
                    if (isMassageOn) {
                        startMassage();
                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    private void startPowerSwitchAnimation() {
        // Pivots at half the view's width and height, so the button spins about its own centre
        // through one full turn. With no repeat count set, the animation plays once over
        // Config.animation_count milliseconds.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(Config.animation_count);

        rotateAnimation.setInterpolator(new LinearInterpolator());
        power_switch.startAnimation(rotateAnimation);
    }

    /**
     * Registration is decided only by the presence of the "user_registered" preference; the
     * Firestore document is not checked here.
     */
    private void showSessionCreateUsernameDialog() {
        // Check if users exists locally
        if (!sharedpreferences.contains("user_registered")) {
            showCreateUsernameDialog();
        } else {
            // get the username from sharedpreferences and start listening for vibe updates
            String username_ = sharedpreferences.getString("user_registered", null);
            connect_username.setText(username_);
            realTimeVibeSync(username_);
        }
    }

    /**************************************
     *        Start Ad Initialization
     ***************************************/

    /* App switch 3
     * 3 is for no ad
     * */
    private void initializeAppSwitch3() {
        // Switch 3 hides both the ad image and its panel.
        mCustomAdsImage.setVisibility(View.GONE);
        ads_panel.setVisibility(View.GONE);
    }

    /* App switch 2
     * 2 is for custom ad
     * */
    private void initializeAppSwitch2() {
        // Glide.with(this) ties the image load to the fragment's lifecycle. Both the image URL and
        // the click target URL come from remote config, and each click is logged before the
        // browser intent starts.
        mCustomAdsImage.setVisibility(View.VISIBLE);
        Glide.with(this).load(remoteConfigRepository.getCustomAdsImageUrl()).into(mCustomAdsImage);
        mCustomAdsImage.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("custom_ad_click", null);
            Intent browserIntent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(remoteConfigRepository.getCustomAdsUrl()));
            startActivity(browserIntent);
        });
    }


    /**********************************
     * Start of onclick listeners
     ***********************************/
    private void initializeOnClickListeners() {
        // Returning true consumes every touch, so the view receives the ACTION_UP that ends a
        // press. The gate order is registration first, then subscription mode, then one-off
        // purchase mode, then free use. When purchase mode is off but either billing status flag
        // is still on, a press does nothing.
        power_switch.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                if (!sharedpreferences.contains("user_registered")) {
                    showCreateUsernameDialog();
                } else {
                    // If user exists we check if subscription is enabled
                    if(remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                        // We show the sub dialog if subscription is allowed
                        startVibeSyncSubscriptionProcess();
                    } else {
                        // We check if purchases are enabled
                        if(remoteConfigRepository.getVibeSyncPurchaseEnabled()){
                            // In purchase mode an unlocked user goes straight to the session;
                            // otherwise the one-off purchase popup is shown.
                            if(!isGeneralPurchaseUnlocked){
                                showLog("item is NOT purchased, show one off purchase flow");
                                // show the purchase popup and process payment
                                purchaseVibeSyncOneOff();
                            } else{
                                /**
                                 * Start vibe session
                                 * */
                                startVibeSyncProcess();
                            }
                        } else {
                            // In-app-purchases and subscriptions are both OFF
                           if(!remoteConfigRepository.getInappPurchaseStatus() &&
                                   !remoteConfigRepository.getSubscriptionStatus()){
                               // allow free user
                               /**
                                * Start vibe session
                                * */
                               startVibeSyncProcess();
                           }
                        }
                    }
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Releasing the button stops the local UI and pattern and sets the peer's
                // vibe_switch to false, but only while a peer is connected.
                if (active_session_user != null) {
                    /**
                     * Stop vibrator if you have an active session
                     * */
                    stopVibeSyncProcess();
                }
            }
            return true;
        });

        username_panel.setOnClickListener(view -> {
            // Copies the stored username; the panel does not check whether the user has registered
            // yet.
            String username_ = sharedpreferences.getString("user_registered", null);
            setClipboard(ctx, username_);
            Toasty.success(getCtx(), "Username copied to clipboard", Toasty.LENGTH_SHORT, true).show();
        });

        // Same gates as the power button, except that session_status decides between connecting
        // and ending. Unlike the power button, when purchase mode is off this always allows
        // connecting, whatever the billing status flags say.
        session_btn.setOnClickListener(view -> {
            if (!sharedpreferences.contains("user_registered")) {
                showCreateUsernameDialog();
            } else {
                // If user exists we check if subscription is enabled
                if(remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                    // We show the sub dialog if subscription is allowed
                    // Check if the user is already connected or stop session
                    if (session_status == 1) {
                        // we show connect peer popup
                        startVibeSyncSubscriptionProcess();
                    } else {
                        // we disconnect the session
                        stopVibeSession();
                    }
                } else {
                    // We check if purchases are enabled
                    if(remoteConfigRepository.getVibeSyncPurchaseEnabled()){
                        // Check if the user is already connected or stop session
                        if (session_status == 1) {
                            // Check if user purchased one off item
                            if(!isGeneralPurchaseUnlocked){
                                showLog("item is NOT purchased, show one off purchase flow");
                                // show the purchase popup and process payment
                                purchaseVibeSyncOneOff();
                            } else{
                                // we show connect peer popup
                                startVibeSyncProcess();
                            }
                        } else {
                            // we disconnect the session
                            stopVibeSession();
                        }
                    } else {
                        // Check if the user is already connected or stop session
                        if (session_status == 1) {
                            // we show connect peer popup
                            startVibeSyncProcess();
                        } else {
                            // we disconnect the session
                            stopVibeSession();
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        power_switch = view.findViewById(R.id.power_on);
        powerMassageTxt = view.findViewById(R.id.powerMassageTxt);
        connect_username = view.findViewById(R.id.connect_username);
        connect_to = view.findViewById(R.id.connect_to);
        session_btn = view.findViewById(R.id.session_btn);
        pulseLayout = view.findViewById(R.id.pulseLayout);
        ads_panel = view.findViewById(R.id.ads_panel);
        username_panel = view.findViewById(R.id.username_panel);
        mCustomAdsImage = view.findViewById(R.id.custom_image);

        mode_1 = view.findViewById(R.id.mode_1);
        mode_2 = view.findViewById(R.id.mode_2);
        mode_3 = view.findViewById(R.id.mode_3);
        mode_4 = view.findViewById(R.id.mode_4);
    }

    /**
     * Collects a username and hands it to isUsernameAvailable in mode 1. The dialog stays open
     * after a click and is dismissed only when the lookup finds the name free.
     */
    private void showCreateUsernameDialog() {
        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.create_username_dialog);
        dialog.setCancelable(true);
        dialog.setTitle("Create your vibe sync username");

        Button create_username_button = dialog.findViewById(R.id.create_username_button);
        EditText my_username = dialog.findViewById(R.id.my_username);
        ImageView close_button = dialog.findViewById(R.id.close_button);

        close_button.setOnClickListener(view -> dialog.dismiss());

        create_username_button.setOnClickListener(view -> {
            String input_text = my_username.getText().toString();
            if (!input_text.isEmpty()) {
                // replace white space with underscore
                String username = input_text.replaceAll(" ", "_").toLowerCase();
                // check if id is available
                isUsernameAvailable(username, 1);
            } else {
                my_username.setError("Please enter your username");
            }
        });

        dialog.show();

        // Widens the dialog to full width with its height wrapping the content; getWindow can
        // return null, hence the check.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * One off purchase for vibe sync access
     * */
    private void purchaseVibeSyncOneOff(){
        // Reuses the subscription dialog layout with its default texts. requireContext throws if
        // the fragment is no longer attached.
        dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchaseButton = dialog.findViewById(R.id.purchase_button);
        ImageView close_button = dialog.findViewById(R.id.close_button);

        close_button.setOnClickListener(view -> dialog.dismiss());

        purchaseButton.setOnClickListener(view -> {

            mFirebaseAnalytics.logEvent("present_offer", null);
            dialog.dismiss();

            // Simple mode sells the one-off session product; otherwise the global unlock product
            // is offered.
            if(remoteConfigRepository.getSimpleModeEnabled()){
                launchPaymentDialog(global_one_off);
            } else {
                launchPaymentDialog(global_product);
            }
        });

        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called when a session is disconnected by user click in the app dashboard
     */
    private void stopVibeSession() {

        mFirebaseAnalytics.logEvent("vibe_sync_session_end", null);
        session_btn.setBackgroundResource(R.drawable.insane_btn);
        session_btn.setText("Connect");
        active_session_user = null;
        connect_to.setText("Waiting to connect to peer");
        session_status = 1;

        // The "session ended" toast appears only when one-off purchase mode is enabled in remote
        // config.
        if(remoteConfigRepository.getVibeSyncPurchaseEnabled()){
            Toasty.success(requireContext(), "Vibe sync Session ended", Toasty.LENGTH_LONG, true).show();
        }

        // show feedback dialog
        if (!sharedpreferences.contains("first_vibe_session_completed")) {
            // getContext is null when the fragment is detached; the feedback dialog is then
            // skipped rather than built.
            if (getContext() != null) {
                dialog = new Dialog(getContext());
                dialog.setContentView(R.layout.vibesync_feedback_dialog);
                dialog.setTitle("Feedback");

                Button good_button = dialog.findViewById(R.id.good_button);
                Button bad_button = dialog.findViewById(R.id.bad_button);

                EditText feedback_txt = dialog.findViewById(R.id.feedback_txt);

                good_button.setOnClickListener(view -> {
                    mFirebaseAnalytics.logEvent("vibe_sync_good_feedback", null);
                    sendFeedback(feedback_txt.getText().toString(), true);
                    dialog.dismiss();
                });

                bad_button.setOnClickListener(view -> {
                    mFirebaseAnalytics.logEvent("vibe_sync_bad_feedback", null);
                    sendFeedback(feedback_txt.getText().toString(), false);
                    dialog.dismiss();
                });
                dialog.show();

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    /**
     * Method used to send anonymous feedback. Stored in firebase
     */
    private void sendFeedback(String feedback, boolean good) {
        Map<String, Object> vibe_feedback = new HashMap<>();
        vibe_feedback.put("feedback", feedback);
        vibe_feedback.put("type", good);
        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        mFirestore.collection("feedback")
                .add(vibe_feedback)
                .addOnSuccessListener(documentReference -> {
                    Toasty.success(ctx, "Feedback sent", Toasty.LENGTH_LONG, true).show();
                    mFirebaseAnalytics.logEvent("vibe_sync_feedback_sent", null);
                    SharedPreferences.Editor sharedEditor = sharedpreferences.edit();
                    sharedEditor.putBoolean("first_vibe_session_completed", true);
                    sharedEditor.apply();
                })
                .addOnFailureListener(e -> Toasty.error(ctx, "Feedback was not sent, try again later", Toasty.LENGTH_LONG, true).show());
    }

    /**
     * Stops the local side first, then tells the peer's device to stop by clearing its
     * vibe_switch.
     */
    private void stopVibeSyncProcess() {
        stopMassage();
        updateVibeMode(active_session_user, false);
    }

    /**
     * Called to update the switch of specified id in order to trigger the partners app
     */
    private void updateVibeMode(String vibe_id, boolean vibe_switch) {
        // Updates every document whose vibe_id matches, so duplicates are all switched; when
        // nothing matches, nothing happens. The merge writes only vibe_switch and leaves vibe_id
        // intact. The peer's listener reacts to this field: holding the power button while
        // connected to "sam" sets sam's vibe_switch to true, and sam's device plays its pattern.
        // Query or write failures are not reported.
        CollectionReference mVibeRef = FirebaseFirestore.getInstance().collection("vibesync");
        mVibeRef.whereEqualTo("vibe_id", vibe_id)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // On a successful task the result is non-null, and requireNonNull makes
                        // that assumption explicit.
                        for (QueryDocumentSnapshot document : Objects.requireNonNull(task.getResult())) {
                            Map<String, Object> update_vibe_id = new HashMap<>();
                            update_vibe_id.put("vibe_switch", vibe_switch);

                            mVibeRef.document(document.getId()).set(update_vibe_id, SetOptions.merge());
                        }
                    }
                });


    }

    /**
     * Method used to create user with the specified id
     */
    private void createUsername(String vibe_id) {
        Map<String, Object> vibe_session_module = new HashMap<>();
        vibe_session_module.put("vibe_id", vibe_id);
        vibe_session_module.put("vibe_switch", false);

        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        mFirestore
                .collection("vibesync")
                .add(vibe_session_module)
                .addOnSuccessListener(documentReference -> mFirebaseAnalytics.logEvent("vibe_sync_user_created", null))
                .addOnFailureListener(e -> Toasty.error(ctx, "Username creation failed", Toasty.LENGTH_LONG, true).show());
    }


    /**
     * Method used to check if the specified vibe_id exists before a user is created or a peer session is started
     * */
    private void isUsernameAvailable(String vibe_id, final int mode) {
        // Mode 1 registers vibe_id as the user's own name, and mode 2 connects to vibe_id as a
        // peer. No matching document means the name is free (mode 1 creates it, mode 2 reports the
        // peer missing); any match means it is taken (mode 1 refuses, mode 2 connects). There is
        // no failure listener, so a failed query leaves the open dialog unchanged.
        found = false;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("vibesync")
                .whereEqualTo("vibe_id", vibe_id)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (queryDocumentSnapshots.size() == 0) {
                        Log.w("firebase query", "id not found - " + found);

                        if (mode == 1) {

                            // Create a new user with the specified vibe_id
                            createUsername(vibe_id);
                            // The name is saved locally right away, without waiting for
                            // createUsername's write to succeed.
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("user_registered", vibe_id);
                            editor.apply();
                            Toasty.success(getCtx(), "Username created", Toasty.LENGTH_LONG, true).show();
                            mFirebaseAnalytics.logEvent("vibe_sync_user_created", null);
                            // Starts listening on the new name so the peer's presses reach this
                            // device without restarting the screen.
                            realTimeVibeSync(vibe_id);
                            dialog.dismiss();
                            connect_username.setText(vibe_id);
                            found = true;

                        } else {

                            Toasty.info(getCtx(), "Oops unable to start session, peer username not found", Toasty.LENGTH_LONG, true).show();

                        }

                    } else {

                        Log.w("firebase query", "id found - " + found);

                        if (mode == 1) {

                            Toasty.info(getCtx(), "The username you chose has been taken already", Toasty.LENGTH_LONG, true).show();

                        } else {

                            // Switches to the connected state; session_status 2 makes the session
                            // button end the session on its next click.
                            session_btn.setBackgroundResource(R.drawable.wild_btn);
                            session_btn.setText("Stop session");
                            active_session_user = vibe_id;
                            session_status = 2;   // The 2 is the stop session
                            mFirebaseAnalytics.logEvent("vibe_sync_session_started", null);

                            connect_to.setText("You\'re connected with " + active_session_user);
                            Toasty.success(getCtx(), "Connected to peer device", Toasty.LENGTH_LONG, true).show();
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Registered on ctx, which is the view's context captured in initApp; onDestroyView
     * unregisters it on the same context.
     */
    private void registerWakeLock() {
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_SCREEN_OFF);
        getCtx().registerReceiver(wakeLockReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver and removes the Firestore listener so neither calls into this
        // fragment after its view is destroyed.
        getCtx().unregisterReceiver(wakeLockReceiver);
        if (vibeSyncListener != null) vibeSyncListener.remove();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* Listens for changes of the vibe switch of the given user and
     * starts or stops the massage accordingly
     */

    private void realTimeVibeSync(String user_id) {
        // Resets the counter so the first snapshot of this new listener is skipped, as it only
        // reports the stored state. For example, the first event is ignored and the count becomes
        // 1; when the peer later sets vibe_switch to true, the next event starts the pattern. An
        // error returns before the increment, so errors do not use up the skip.
        FirebaseFirestore mFirestore = FirebaseFirestore.getInstance();
        changeCount = 0;
        final String TAG = "TouchTest";

        Log.w(TAG, "listening to " + user_id);
        vibeSyncListener = mFirestore.collection("vibesync")
                .whereEqualTo("vibe_id", user_id)
                .addSnapshotListener((snapshots, e) -> {
                    if (e != null) {
                        return;
                    }

                    // don't trigger vibration during initialization
                    if (changeCount >= 1) {
                        if (snapshots != null) {
                            for (QueryDocumentSnapshot doc : snapshots) {
                                // Documents without a vibe_switch field are ignored; true starts
                                // the synced pattern and false stops it.
                                if (doc.get("vibe_switch") != null) {
                                    if (doc.getBoolean("vibe_switch")) {
                                        /*
                                        * switch on your vibration here
                                        * */
                                        startSyncMassage();
                                    } else {
                                        /*
                                         * stop vibration here
                                         * */
                                        stopMassage();
                                    }
                                }
                            }
                        }
                    }
                    changeCount += 1;
                });
    }

    /**
     * Without a peer, this opens the connect dialog. With a peer, it marks the massage on locally
     * (UI only, no pattern here) and sets the peer's vibe_switch so the peer's device plays the
     * pattern through its own listener.
     */
    private void startVibeSyncProcess() {
        if (active_session_user == null) {
            // Show the connect with a peer dialog
            dialog = new Dialog(ctx);
            dialog.setContentView(R.layout.start_session_dialog);
            dialog.setTitle("Connect with a peer");

            Button connect_button = dialog.findViewById(R.id.connect_button);
            ImageView close_button = dialog.findViewById(R.id.close_button);

            Button invite_button = dialog.findViewById(R.id.invite_button);
            invite_button.setOnClickListener(view -> inviteUser());

            EditText peer_username = dialog.findViewById(R.id.peer_username);

            close_button.setOnClickListener(view -> dialog.dismiss());

            connect_button.setOnClickListener(view -> {

                // If a session became active while the dialog was open, the connect button resets
                // to the unconnected state instead of looking up a peer.
                if (session_status == 1) {
                    String input_text = peer_username.getText().toString();
                    if (!input_text.isEmpty()) {
                        isUsernameAvailable(input_text, 2);  // the 2 means the peer is looked up to start a session
                    } else {
                        Toasty.info(getCtx(), "Please enter peer name", Toasty.LENGTH_SHORT, true).show();
                    }
                } else {

                    session_btn.setBackgroundResource(R.drawable.insane_btn);
                    session_btn.setText("Connect");
                    active_session_user = null;
                    session_status = 1;   // The 1 is the start session

                }
            });
            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            }
        } else {

            /**
             * Start vibe session and update switch
             * */

            startMassage();
            updateVibeMode(active_session_user, true);
        }
    }

    /**
     * Shares a plain-text invitation through the system chooser.
     */
    private void inviteUser() {
        mFirebaseAnalytics.logEvent("invite_user_event", null);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = "Let\'s vibe sync! Download the amazing app here - https://play.google.com/store/apps/details?id=com.example.syncapp";
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject/Title");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Choose sharing method"));
    }

    /**
     * Subscription-mode counterpart of startVibeSyncProcess. Without an active subscription it
     * shows the get-started dialog instead of connecting.
     */
    private void startVibeSyncSubscriptionProcess(){
        if (isSubActive) {
            if (active_session_user == null) {
                // show connect to peer dialog
                showConnectWithPeerDialog();
            } else {
                /**
                 * Start vibe session and update switch
                 * */
                startMassage();
                updateVibeMode(active_session_user, true);
            }
        } else {
            // launch the subscription popup
            showGetStartedDialog();
        }
    }

    /**
     * Same connect dialog as in startVibeSyncProcess, except that it is skipped when the fragment
     * has no context.
     */
    private void showConnectWithPeerDialog(){
        if (getContext() != null) {
            // Show the connect with a peer dialog
            dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.start_session_dialog);
            dialog.setTitle("Connect with a peer");

            Button connect_button = dialog.findViewById(R.id.connect_button);
            EditText peer_username = dialog.findViewById(R.id.peer_username);
            ImageView close_button = dialog.findViewById(R.id.close_button);

            Button invite_button = dialog.findViewById(R.id.invite_button);
            invite_button.setOnClickListener(view -> inviteUser());

            close_button.setOnClickListener(view -> dialog.dismiss());

            connect_button.setOnClickListener(view -> {

                if (session_status == 1) {

                    String input_text = peer_username.getText().toString();
                    if (!input_text.isEmpty()) {

                        isUsernameAvailable(input_text, 2);  // the 2 means the peer is looked up to start a session

                    } else {
                        Toasty.info(getCtx(), "Please enter peer name", Toasty.LENGTH_SHORT, true).show();
                    }

                } else {

                    session_btn.setBackgroundResource(R.drawable.insane_btn);
                    session_btn.setText("Connect");
                    active_session_user = null;
                    session_status = 1;   // The 1 is the start session

                }

            });

            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Dialog texts come from remote config. Clicking the purchase button dismisses the dialog, and
     * the plan it launches is chosen by the remote subscription mode string.
     */
    private void showGetStartedDialog(){

        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.vibesync_subscription_dialog);
        dialog.setTitle("Get started with vibe sync");

        Button purchaseButton = dialog.findViewById(R.id.purchase_button);
        TextView vibesync_header_txt = dialog.findViewById(R.id.label_post_header);
        TextView vibesync_description_txt = dialog.findViewById(R.id.label_post);
        TextView free_trial_label = dialog.findViewById(R.id.free_trial_label);
        ImageView close_button = dialog.findViewById(R.id.close_button);

        vibesync_header_txt.setText(remoteConfigRepository.getVibeSyncFreeTrialHeader());
        vibesync_description_txt.setText(remoteConfigRepository.getVibeSyncFreeTrialDescription());
        purchaseButton.setText(remoteConfigRepository.getFreeTrialCTA());
        free_trial_label.setVisibility(View.VISIBLE);
        free_trial_label.setText(remoteConfigRepository.getFreeTrialDisclaimer());

        // The free-trial disclaimer is shown only in subscription mode.
        if(!remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
            free_trial_label.setVisibility(View.GONE);
        }

        close_button.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("close_subscription_dialog_event", null);
            dialog.dismiss();}
        );

        purchaseButton.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("shown_free_trial_payment_sync", null);

            dialog.dismiss();

            // Only "weekly", "monthly" and "yearly" match; any other mode string just closes the
            // dialog without launching a purchase.
            if(remoteConfigRepository.getVibeSyncSubscriptionEnabled()){
                // launch the payment popup
                if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                    launchPaymentDialog(global_sub_weekly);
                }

                if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                    launchPaymentDialog(global_sub_monthly);
                }

                if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                    launchPaymentDialog(global_sub_yearly);
                }
            }
        });

        dialog.show();
        mFirebaseAnalytics.logEvent("shown_purchase_dialog_sync", null);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }
    /* Method used to copy username id
     * */
    private void setClipboard(Context context, String text) {
        // getSystemService may return null, in which case nothing is copied, although the caller
        // still shows its success toast.
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    private void showLog(String text) {
        Log.d("vibrator-debug", text);
    }

    /**
     * Returns the context captured in initApp, which is null before onViewCreated runs.
     */
    private Context getCtx() {
        return ctx;
    }

    /**
     * Opens the private "Extreme vibrator" preferences file and initialises the remote config
     * repository; this must run before any other method reads either of them.
     */
    private void InitializeRemoteConfigData() {
        sharedpreferences = getCtx().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);
    }

    /**
     * Switches the power button to the massage-on state
     */
    private void startMassage() {
        // Changes only the button state and isMassageOn and plays no pattern; the image switches
        // to power_off to offer stopping.
        if (getCtx() != null) {
            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText(getString(R.string.stop_massage_text));
            isMassageOn = true;
        } else {
            startActivity(new Intent(ctx, Dashboard.class));
        }
    }

    /**
     * Called to stop the vibration
     */
    private void stopMassage() {
        // Restores the off-state UI and calls Rumble.stop() to end any running pattern; remote
        // stop signals also arrive here from realTimeVibeSync.
        int color = ContextCompat.getColor(getCtx(), R.color.material_pink);
        if (getCtx() != null) {
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_on);
            powerMassageTxt.setText("Massage off");
            isMassageOn = false;
            Rumble.stop();
        } else {
            startActivity(new Intent(ctx, Dashboard.class));
        }
    }

    /**
     * Called for remote start signals: it updates the UI like startMassage, then plays the pattern
     * for activeMode.
     */
    private void startSyncMassage() {
        if (getCtx() != null) {
            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText("Massage started");
            isMassageOn = true;
            switch (activeMode) {
                case 1:
                    playmode1();
                    break;
            }
        } else {
            startActivity(new Intent(ctx, Dashboard.class));
        }
    }

    /**
     * Rumble.init must run before any pattern plays. Mode 1 is the fixed default, and the mode
     * images are set to show it as selected.
     */
    private void initializeVibrationMode() {
        Rumble.init(getCtx());
        activeMode = 1; //this decides the active vibration mode
        mode_1.setImageResource(R.drawable.mode1_on);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
    }

    /**
     * Start  vibration pattern loop for normal vibes
     */
    private void playmode1() {
        // Stops any running pattern first so a repeated start signal does not layer two patterns,
        // then builds and plays the mode 1 pattern.
        Rumble.stop();
        Rumble.makePattern().beat(300).playPattern(700);
    }
}
