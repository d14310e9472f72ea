/*
 * Runs the app's home screen: eight vibration modes played as repeating beat-and-rest patterns
 * through Rumble, ten looping music tracks, and five presets that pair a mode with a track. Apart
 * from the power switch, modes 1 and 2, track 1 and preset 1, each control passes a remote-config
 * gate tried in order: in-app purchase, subscription, rate-to-unlock, then open access.
 * setupPayment connects Play Billing, caches product details and turns owned purchases into
 * in-memory unlock flags that the click handlers read. Review prompts, rating dialogs and an ad
 * counter are driven by usage counters. onViewCreated must run initApp first, because it sets ctx,
 * the preferences, the remote config and every view field the later steps use.
 */
package com.calrotor.extremevibrator;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.github.florent37.viewanimator.ViewAnimator;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hsalf.smileyrating.SmileyRating;
import com.shuhart.stepview.StepView;
import com.shurajcodx.appratingdialog.AppRatingDialog;

import dev.aldalin.smileyrating.SmileyRatingView;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

/**
 * All screen state lives in instance fields: initViews fills the view fields and initApp gives the
 * boxed Boolean toggle flags their values, so both must have run before any click handler fires.
 */
public class FragmentHome extends Fragment {

    //Layouts
    private RelativeLayout mainLayout,altLayout;
    View globalView;
    private LinearLayout ads_panel;
    /**
     * True when the preferences lack the global_unlock_purchase key, which
     * activateGeneralIAPStatus writes. A general purchase found in one launch therefore hides the
     * ads panel from the next launch on.
     */
    private boolean isShowAds;
    CardView cardView2;
    LinearLayout optionalModePanels;
    private ImageView mCustomAdsImage;
    /**
     * Built in the constructor so the instance exists before registerWakeLock, and the same
     * instance must be passed to both registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver wakeLockReceiver;
    LinearLayout music_panel,preset_panel;
    private RipplePulseLayout pulseLayout;
    /**
     * Set only by activateSubscription, after querySubscription or handlePurchase sees a
     * subscription SKU. It stays false while the billing query is still running, so gated controls
     * act as locked until then.
     */
    private boolean isSubActive;

    private Context ctx;
    String mProductID;
    private TextView powerMassageTxt,upsell_text,learn_about;
    /**
     * Copied from the remote ad switch in initApp. In decideToShowAds, 1 is the only value that
     * leads to an ad request.
     */
    private long appSwitch;
    private FirebaseRemoteConfigRepository remoteConfigRepository;
    /**
     * Shared by every dialog this class builds. Each show method overwrites it, and click handlers
     * dismiss whichever dialog the field holds at the moment of the click.
     */
    private Dialog dialog;
    private LinearLayout upsell_panel;
    /**
     * playTrack divides this by 100, so 60 becomes a volume of 0.6 on both channels.
     */
    final int musicPlayerVolume = 60;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Button purchase_button;

    /**
     * Set in onViewCreated and used as the host activity for the in-app review flow.
     */
    Activity activity;
    /**
     * Null until the asynchronous requestReviewFlow in sendReviewRequest succeeds;
     * showInAppReviewDialog does nothing while it is null.
     */
    private ReviewInfo reviewInfo;
    private ReviewManager manager;
    private Task<ReviewInfo> request;
    /**
     * Opened in InitializeRemoteConfigData. It holds rateDone, mAdLoadCount and
     * global_unlock_purchase: the first and last are checked only by key presence, and the counter
     * by its int value.
     */
    private SharedPreferences sharedpreferences;
    private Intent launchBrowser;
    private Uri uriUrl;



    public FragmentHome() {
        // Once registerWakeLock has registered it, the receiver gets screen-off broadcasts and
        // calls startMassage. That call sets the switch UI again and replays the activeMode
        // pattern from the start, because each playmode method begins with Rumble.stop.
        wakeLockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with a null action would throw NullPointerException in equals. The
                // empty catch absorbs that and any Exception from startMassage, so none escapes
                // onReceive.
                try {
                    // keep the massage running when the screen turns off
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && isMassageOn) {
                        startMassage();
                    }
                } catch (Exception e) {
                }
            }
        };
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root of fragment_home gets no layout parameters
        // from a parent; the fragment machinery adds the returned view to its container.
        return inflater.inflate(R.layout.fragment_home,null);
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        showLog("APP DEBUG START ---------------------------------------");
        globalView = view;
        activity = getActivity();
        // initApp must come first, because it sets ctx, opens preferences and remote config, and
        // finds every view. initializeVibrationMode and initializeOnClickListeners dereference
        // those fields and would throw NullPointerException if run earlier.
        initApp(view);
        initializeVibrationMode();
        initializeOnClickListeners();
        // Registering last means the receiver can reach startMassage only after the views and
        // remote config exist; onDestroyView unregisters it.
        registerWakeLock();
    }
    private void initializeAppSwitch2() {
        // isShowAds is false once a general purchase is stored in preferences, so buyers do not
        // get the custom ad image.
        if(isShowAds){
            mCustomAdsImage.setVisibility(View.VISIBLE);
            // Glide loads the remote image URL asynchronously. Because the request is tied to this
            // fragment, it follows the fragment's lifecycle.
            Glide.with(this).load(remoteConfigRepository.getCustomAdsImageUrl())
                    .into(mCustomAdsImage);
            // A tap logs custom_ads_click, then opens the remote target URL with an ACTION_VIEW
            // intent.
            mCustomAdsImage.setOnClickListener(view -> {
                mFirebaseAnalytics.logEvent("custom_ads_click",null);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remoteConfigRepository.getCustomAdsUrl())));
            });
        }
    }
    private void initializeAppSwitch3() {
        // Hides both the custom image and the whole ads panel, regardless of isShowAds.
        mCustomAdsImage.setVisibility(View.GONE);
        ads_panel.setVisibility(View.GONE);
    }
    private void showSessionSubscribeDialog() {
        // Both remote flags must be true. querySubscription calls this only when the subscription
        // purchase list is empty.
        if(remoteConfigRepository.getShowSubscriptionDialog()){
            if(remoteConfigRepository.getSubscriptionStatus()){
                showSubscriptionDialog();
                showLog("SHOWING SUBSCRIPTION DIALOG POP UP");
            }
        }
    }
    private void registerWakeLock() {
        // Only ACTION_SCREEN_OFF is matched. Android delivers that broadcast only to receivers
        // registered in code, not to ones declared in the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered on ctx, the view's context. onDestroyView unregisters on the same context;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getCtx().registerReceiver(wakeLockReceiver, filter);
    }
    private void initializeOnClickListeners() {
        // startButtonTrigger counts every tap toward the review prompt before the toggle runs.
        // Only a start from the off state advances the ad counter, and only for users without an
        // active subscription.
        power_switch.setOnClickListener(view -> {
            startButtonTrigger();
            if(!isMassageOn){
                startMassage();
                if(!isSubActive){
                    decideToShowAds();
                }
            }else {
                stopMassage();
            }
        });
        // Mode 1 is free. The tap is counted for the review prompt, a rumble of 100 confirms it,
        // and the icons and activeMode switch to 1. The new pattern replaces the old one only
        // while the massage runs; otherwise startMassage picks it up later through activeMode.
        mode_1.setOnClickListener(view -> {
            modeChangeTrigger();
            Rumble.once(100);
            ModeOnePattern();
            if(isMassageOn){
                playmode1();
            }
            if(!isSubActive){
                decideToShowAds();
            }
        });
        // Works like mode 1 with activeMode 2. Both free modes feed decideToShowAds for users
        // without a subscription, which none of the paid modes do.
        mode_2.setOnClickListener(view -> {
            modeChangeTrigger();
            Rumble.once(100);
            ModeTwoPattern();
            if(isMassageOn){
                playmode2();
            }
            if(!isSubActive){
                decideToShowAds();
            }
        });
        mode_3.setOnClickListener(view -> {
            Rumble.once(100);
            // mProductID starts as the global product and becomes the wild-mode product in simple
            // mode, matching the dialog shown below when the mode is locked.
            mProductID = "global_unlock_purchase";
            if(remoteConfigRepository.getSimpleModeEnabled()){
                mProductID = "wild_mode_unlocked";
            }
            // Gate order: the in-app purchase flag wins over the subscription flag, which wins
            // over the rate switch. With none of them on, mode 3 is free.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                // In payment test mode only the test product unlocks the mode, whatever else has
                // been bought.
                if(isPaymentTestModeActive){
                    if(validateTestPaymentIAP()){
                        modeChangeTrigger();
                        ModeThreePattern();
                        if(isMassageOn){
                            playmode3();
                        }
                    }else {
                        if(remoteConfigRepository.getSimpleModeEnabled()){
                            showWildModePurchaseDialog();
                        }else {
                            showGlobalModePurchaseDialog();
                        }
                    }
                }else {
                    // && binds tighter than ||, so the mode unlocks with the wild purchase, or
                    // with the general purchase when simple mode is off. Example: with simple mode
                    // on and only the general product owned, the test is false and the wild dialog
                    // opens.
                    if(validateWildIAP() || !remoteConfigRepository.getSimpleModeEnabled() && validateGeneralIAP()){
                        modeChangeTrigger();
                        ModeThreePattern();
                        if(isMassageOn){
                            playmode3();
                        }
                    }else {
                        if(remoteConfigRepository.getSimpleModeEnabled()){
                            showWildModePurchaseDialog();
                        }else {
                            showGlobalModePurchaseDialog();
                        }
                    }
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                // isSubActive is false until querySubscription's callback has run, so a tap made
                // before that shows the subscription dialog even to a subscriber.
                if(isSubActive){
                    modeChangeTrigger();
                    ModeThreePattern();
                    if(isMassageOn){
                        playmode3();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                // Only the presence of rateDone counts. showRatingDialog stores it when the rate
                // button is pressed, and the stored value itself is not read.
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeThreePattern();
                    if(isMassageOn){
                        playmode3();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                // With all remote gates off, the mode is free, but modeChangeTrigger still counts
                // the tap.
                modeChangeTrigger();
                ModeThreePattern();
                if(isMassageOn){
                    playmode3();
                }
            }
        });
        mode_4.setOnClickListener(view -> {
            Rumble.once(100);
            mProductID = "global_unlock_purchase";
            if(remoteConfigRepository.getSimpleModeEnabled()){
                // Mirrors mode 3, with the insane-mode product and dialog in place of the wild
                // ones.
                mProductID = "insane_mode_unlocked";
            }
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(isPaymentTestModeActive){
                    if(validateTestPaymentIAP()){
                        modeChangeTrigger();
                        ModeFourPattern();
                        if(isMassageOn){
                            playmode4();
                        }
                    }else {
                        if(remoteConfigRepository.getSimpleModeEnabled()){
                            showInsaneModePurchaseDialog();
                        }else {
                            showGlobalModePurchaseDialog();
                        }
                    }
                }else {
                    // Unlocked by the insane purchase, or by the general purchase when simple mode
                    // is off. With simple mode on and only the general purchase owned, the insane
                    // dialog still appears.
                    if(validateInsaneIAP() || !remoteConfigRepository.getSimpleModeEnabled() && validateGeneralIAP()){
                        modeChangeTrigger();
                        ModeFourPattern();
                        if(isMassageOn){
                            playmode4();
                        }
                    }else {
                        if(remoteConfigRepository.getSimpleModeEnabled()){
                            showInsaneModePurchaseDialog();
                        }else {
                            showGlobalModePurchaseDialog();
                        }
                    }
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    modeChangeTrigger();
                    ModeFourPattern();
                    if(isMassageOn){
                        playmode4();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeFourPattern();
                    if(isMassageOn){
                        playmode4();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                modeChangeTrigger();
                ModeFourPattern();
                if(isMassageOn){
                    playmode4();
                }
            }
        });
        mode_5.setOnClickListener(view -> {
            Rumble.once(100);
            mProductID = "global_unlock_purchase";
            // In the in-app branch, modes 5 to 8 accept only the general purchase and have no
            // test-product path; the rest of the chain matches modes 3 and 4.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    modeChangeTrigger();
                    ModeFivePattern();
                    if(isMassageOn){
                        playmode5();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    modeChangeTrigger();
                    ModeFivePattern();
                    if(isMassageOn){
                        playmode5();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeFivePattern();
                    if(isMassageOn){
                        playmode5();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                modeChangeTrigger();
                ModeFivePattern();
                if(isMassageOn){
                    playmode5();
                }
            }
        });
        mode_6.setOnClickListener(view -> {
            Rumble.once(100);
            mProductID = "global_unlock_purchase";
            if(remoteConfigRepository.getInappPurchaseStatus()){
                // validateGeneralIAP reads isGeneralPurchaseUnlocked, which is set by queryIAP at
                // launch, by handlePurchase after a purchase, or by an ITEM_ALREADY_OWNED
                // response.
                if(validateGeneralIAP()){
                    modeChangeTrigger();
                    ModeSixPattern();
                    if(isMassageOn){
                        playmode6();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    modeChangeTrigger();
                    ModeSixPattern();
                    if(isMassageOn){
                        playmode6();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeSixPattern();
                    if(isMassageOn){
                        playmode6();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                modeChangeTrigger();
                ModeSixPattern();
                if(isMassageOn){
                    playmode6();
                }
            }
        });
        mode_7.setOnClickListener(view -> {
            Rumble.once(100);
            mProductID = "global_unlock_purchase";
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    // modeChangeTrigger runs only after the gate passes, so a locked tap that
                    // opens a dialog does not count toward the review prompt.
                    modeChangeTrigger();
                    ModeSevenPattern();
                    if(isMassageOn){
                        playmode7();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    modeChangeTrigger();
                    ModeSevenPattern();
                    if(isMassageOn){
                        playmode7();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeSevenPattern();
                    if(isMassageOn){
                        playmode7();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                modeChangeTrigger();
                ModeSevenPattern();
                if(isMassageOn){
                    playmode7();
                }
            }
        });
        mode_8.setOnClickListener(view -> {
            // Rumble.once runs before the gate, so even a locked tap gives the short feedback
            // buzz.
            Rumble.once(100);
            mProductID = "global_unlock_purchase";
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    modeChangeTrigger();
                    ModeEightPattern();

                    if(isMassageOn){
                        playmode8();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    modeChangeTrigger();
                    ModeEightPattern();
                    if(isMassageOn){
                        playmode8();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    modeChangeTrigger();
                    ModeEightPattern();
                    if(isMassageOn){
                        playmode8();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                modeChangeTrigger();
                ModeEightPattern();
                if(isMassageOn){
                    playmode8();
                }
            }
        });
        learn_about.setOnClickListener(v -> {
        });
        // The main-screen purchase button reuses the free-trial call-to-action text and opens the
        // subscription dialog directly, without any remote gate.
        purchase_button.setText(remoteConfigRepository.getFreeTrialCTA());
        purchase_button.setOnClickListener(v -> showSubscriptionDialog());

        // music panel 1 mode
        music1.setOnClickListener(view -> {
            // Track 1 is free. musicChangeTrigger counts both starting and stopping, and isMusic1
            // decides which way the toggle goes.
            musicChangeTrigger();
            if(!isMusic1){
                startMusic1Process();
            }else {
                stopMusic1Process();
            }
        });
        // music panel 2 mode
        music2.setOnClickListener(view -> {
            // Tracks 2 to 10 use the same gate chain as modes 5 to 8, and a tap is counted only
            // after the gate passes.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic2){
                        startMusic2Process();
                    }else {
                        stopMusic2Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic2){
                        startMusic2Process();
                    }else {
                        stopMusic2Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic2){
                        startMusic2Process();
                    }else {
                        stopMusic2Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic2){
                    startMusic2Process();
                }else {
                    stopMusic2Process();
                }
            }

        });
        //music panel 3 mode
        music3.setOnClickListener(view -> {
            // Each track keeps its own flag and player, so starting or stopping this one leaves
            // any other playing track untouched.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic3){
                        startMusic3Process();
                    }else {
                        stopMusic3Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic3){
                        startMusic3Process();
                    }else {
                        stopMusic3Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic3){
                        startMusic3Process();
                    }else {
                        stopMusic3Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic3){
                    startMusic3Process();
                }else {
                    stopMusic3Process();
                }
            }
        });
        //music panel 4 mode
        music4.setOnClickListener(view -> {
            // Preset 5 also starts and stops track 4 through the same process methods, so this
            // toggle and that preset share isMusic4.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic4){
                        startMusic4Process();
                    }else {
                        stopMusic4Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic4){
                        startMusic4Process();
                    }else {
                        stopMusic4Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic4){
                        startMusic4Process();
                    }else {
                        stopMusic4Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic4){
                    startMusic4Process();
                }else {
                    stopMusic4Process();
                }
            }
        });
        // music panel 5 mode
        music5.setOnClickListener(view -> {
            // Preset 3 drives this same track, so isMusic5 may already be true from the preset,
            // and a tap here then stops it.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic5){
                        startMusic5Process();
                    }else {
                        stopMusic5Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic5){
                        startMusic5Process();
                    }else {
                        stopMusic5Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic5){
                        startMusic5Process();
                    }else {
                        stopMusic5Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
        if(!isMusic5){
                    startMusic5Process();
                }else {
                    stopMusic5Process();
                }
            }
        });
        // music panel 6 mode
        music6.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic6){
                        startMusic6Process();
                    }else {
                        stopMusic6Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic6){
                        startMusic6Process();
                    }else {
                        stopMusic6Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic6){
                        startMusic6Process();
                    }else {
                        stopMusic6Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic6){
                    startMusic6Process();
                }else {
                    stopMusic6Process();
                }
            }
        });
        // music panel 7 mode
        music7.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic7){
                        startMusic7Process();
                    }else {
                        stopMusic7Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic7){
                        startMusic7Process();
                    }else {
                        stopMusic7Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic7){
                        startMusic7Process();
                    }else {
                        stopMusic7Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic7){
                    startMusic7Process();
                }else {
                    stopMusic7Process();
                }
            }
        });
        // music panel 8 mode
        music8.setOnClickListener(view -> {
            // Tracks 2 and 6 to 10 are reached only from their own buttons; no preset starts them.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic8){
                        startMusic8Process();
                    }else {
                        stopMusic8Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic8){
                        startMusic8Process();
                    }else {
                        stopMusic8Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic8){
                        startMusic8Process();
                    }else {
                        stopMusic8Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic8){
                    startMusic8Process();
                }else {
                    stopMusic8Process();
                }
            }
        });
        // music panel 9 mode
        music9.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic9){
                        startMusic9Process();
                    }else {
                        stopMusic9Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic9){
                        startMusic9Process();
                    }else {
                        stopMusic9Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic9){
                        startMusic9Process();
                    }else {
                        stopMusic9Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic9){
                    startMusic9Process();
                }else {
                    stopMusic9Process();
                }
            }
        });
        // music panel 10 mode
        music10.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    musicChangeTrigger();
                    if(!isMusic10){
                        startMusic10Process();
                    }else {
                        stopMusic10Process();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    musicChangeTrigger();
                    if(!isMusic10){
                        startMusic10Process();
                    }else {
                        stopMusic10Process();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    musicChangeTrigger();
                    if(!isMusic10){
                        startMusic10Process();
                    }else {
                        stopMusic10Process();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                musicChangeTrigger();
                if(!isMusic10){
                    startMusic10Process();
                }else {
                    stopMusic10Process();
                }
            }
        });
        // preset panel 1 mode
        preset1.setOnClickListener(view -> {
            // Preset 1 is free. Here presetChangeTrigger counts only starts, whereas the gated
            // presets count both starts and stops.
            if(!isPreset1){
                presetChangeTrigger();
                preset1.setImageResource(R.drawable.pause_icon);
                isPreset1 = true;
                startPreset1();
            }else {
                preset1.setImageResource(R.drawable.power_on);
                isPreset1 = false;
                stopPreset1();
            }
        });
        // preset panel 2 mode
        preset2.setOnClickListener(view -> {
            // Presets 2 to 5 use the same gate chain as the paid tracks, and each flips its icon
            // and flag before calling its start or stop method.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    presetChangeTrigger();
                    if(!isPreset2){
                        preset2.setImageResource(R.drawable.pause_icon);
                        isPreset2 = true;
                        startPreset2();
                    }else {
                        preset2.setImageResource(R.drawable.power_on);
                        isPreset2 = false;
                        stopPreset2();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    presetChangeTrigger();
                    if(!isPreset2){
                        preset2.setImageResource(R.drawable.pause_icon);
                        isPreset2 = true;
                        startPreset2();
                    }else {
                        preset2.setImageResource(R.drawable.power_on);
                        isPreset2 = false;
                        stopPreset2();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    presetChangeTrigger();
                    if(!isPreset2){
                        preset2.setImageResource(R.drawable.pause_icon);
                        isPreset2 = true;
                        startPreset2();
                    }else {
                        preset2.setImageResource(R.drawable.power_on);
                        isPreset2 = false;
                        stopPreset2();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                presetChangeTrigger();
                if(!isPreset2){
                    preset2.setImageResource(R.drawable.pause_icon);
                    isPreset2 = true;
                    startPreset2();
                }else {
                    preset2.setImageResource(R.drawable.power_on);
                    isPreset2 = false;
                    stopPreset2();
                }
            }
        });
        // preset panel 3 mode
        preset3.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    presetChangeTrigger();
                    if(!isPreset3){
                        preset3.setImageResource(R.drawable.pause_icon);
                        isPreset3 = true;
                        startPreset3();
                    }else {
                        preset3.setImageResource(R.drawable.power_on);
                        isPreset3 = false;
                        stopPreset3();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    presetChangeTrigger();
                    if(!isPreset3){
                        preset3.setImageResource(R.drawable.pause_icon);
                        isPreset3 = true;
                        startPreset3();
                    }else {
                        preset3.setImageResource(R.drawable.power_on);
                        isPreset3 = false;
                        stopPreset3();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    presetChangeTrigger();
                    if(!isPreset3){
                        preset3.setImageResource(R.drawable.pause_icon);
                        isPreset3 = true;
                        startPreset3();
                    }else {
                        preset3.setImageResource(R.drawable.power_on);
                        isPreset3 = false;
                        stopPreset3();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                presetChangeTrigger();
                if(!isPreset3){
                    preset3.setImageResource(R.drawable.pause_icon);
                    isPreset3 = true;
                    startPreset3();
                }else {
                    preset3.setImageResource(R.drawable.power_on);
                    isPreset3 = false;
                    stopPreset3();
                }
            }
        });
        // preset panel 4 mode
        preset4.setOnClickListener(view -> {
            // Preset 4 shares track 3 with preset 2; startPreset4 shows how switching between them
            // restarts that track.
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    presetChangeTrigger();
                    if(!isPreset4){
                        preset4.setImageResource(R.drawable.pause_icon);
                        isPreset4 = true;
                        startPreset4();
                    }else {
                        preset4.setImageResource(R.drawable.power_on);
                        isPreset4 = false;
                        stopPreset4();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    presetChangeTrigger();
                    if(!isPreset4){
                        preset4.setImageResource(R.drawable.pause_icon);
                        isPreset4 = true;
                        startPreset4();
                    }else {
                        preset4.setImageResource(R.drawable.power_on);
                        isPreset4 = false;
                        stopPreset4();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    presetChangeTrigger();
                    if(!isPreset4){
                        preset4.setImageResource(R.drawable.pause_icon);
                        isPreset4 = true;
                        startPreset4();
                    }else {
                        preset4.setImageResource(R.drawable.power_on);
                        isPreset4 = false;
                        stopPreset4();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                presetChangeTrigger();
                if(!isPreset4){
                    preset4.setImageResource(R.drawable.pause_icon);
                    isPreset4 = true;
                    startPreset4();
                }else {
                    preset4.setImageResource(R.drawable.power_on);
                    isPreset4 = false;
                    stopPreset4();
                }
            }
        });
        // preset panel 5 mode
        preset5.setOnClickListener(view -> {
            if(remoteConfigRepository.getInappPurchaseStatus()){
                if(validateGeneralIAP()){
                    presetChangeTrigger();
                    if(!isPreset5){
                        preset5.setImageResource(R.drawable.pause_icon);
                        isPreset5 = true;
                        startPreset5();
                    }else {
                        preset5.setImageResource(R.drawable.power_on);
                        isPreset5 = false;
                        stopPreset5();
                    }
                }else {
                    showGlobalModePurchaseDialog();
                }
            }else if(remoteConfigRepository.getSubscriptionStatus()){
                if(isSubActive){
                    presetChangeTrigger();
                    if(!isPreset5){
                        preset5.setImageResource(R.drawable.pause_icon);
                        isPreset5 = true;
                        startPreset5();
                    }else {
                        preset5.setImageResource(R.drawable.power_on);
                        isPreset5 = false;
                        stopPreset5();
                    }
                }else {
                    showSubscriptionDialog();
                }
            }else if(remoteConfigRepository.getRateSwitch()){
                if (sharedpreferences.contains("rateDone")) {
                    presetChangeTrigger();
                    if(!isPreset5){
                        preset5.setImageResource(R.drawable.pause_icon);
                        isPreset5 = true;
                        startPreset5();
                    }else {
                        preset5.setImageResource(R.drawable.power_on);
                        isPreset5 = false;
                        stopPreset5();
                    }
                }else {
                    showRatingDialog();
                }
            }else {
                presetChangeTrigger();
                if(!isPreset5){
                    preset5.setImageResource(R.drawable.pause_icon);
                    isPreset5 = true;
                    startPreset5();
                }else {
                    preset5.setImageResource(R.drawable.power_on);
                    isPreset5 = false;
                    stopPreset5();
                }
            }
        });
    }
    /**
     * Reads only the in-memory flag. Each new fragment starts with it false until queryIAP or
     * handlePurchase sets it, even when the preferences already record the purchase.
     */
    private boolean validateGeneralIAP() {
        return isGeneralPurchaseUnlocked;
    }
    /**
     * These read flags that queryIAP sets at launch and handlePurchase sets after a new purchase;
     * none of them is written to preferences.
     */
    private boolean validateTestPaymentIAP() { return isPaymentTestProductUnlocked; }
    private boolean validateInsaneIAP() { return isInsanePurchaseUnlocked; }
    private boolean validateWildIAP() { return isWildPurchaseUnlocked; }
    /**
     * A boxed Boolean that starts false. The power switch, mode taps and screen-off receiver all
     * read it, and only startMassage and stopMassage change it.
     */
    private Boolean isMassageOn = false;


    /**
     * stop() leaves the player allocated; playTrack releases it the next time the same track
     * starts.
     */
    private void stopMusic6Process() {
        music6.setImageResource(R.drawable.play_icon);
        isMusic6 = false;
        player6.stop();
    }
    private void stopMusic7Process() {
        music7.setImageResource(R.drawable.play_icon);
        isMusic7 = false;
        player7.stop();
    }
    private void startMusic7Process() {
        music7.setImageResource(R.drawable.pause_icon);
        isMusic7 = true;
        PlayMusic7();
    }
    private void stopMusic10Process() {
        music10.setImageResource(R.drawable.play_icon);
        isMusic10 = false;
        player10.stop();
    }
    private void startMusic10Process() {
        music10.setImageResource(R.drawable.pause_icon);
        isMusic10 = true;
        PlayMusic10();
    }
    private void stopMusic9Process() {
        music9.setImageResource(R.drawable.play_icon);
        isMusic9 = false;
        player9.stop();
    }
    private void startMusic9Process() {
        music9.setImageResource(R.drawable.pause_icon);
        isMusic9 = true;
        PlayMusic9();
    }
    private void stopMusic8Process() {
        music8.setImageResource(R.drawable.play_icon);
        isMusic8 = false;
        player8.stop();
    }
    private void startMusic8Process() {
        music8.setImageResource(R.drawable.pause_icon);
        isMusic8 = true;
        PlayMusic8();
    }
    private void startMusic6Process() {
        music6.setImageResource(R.drawable.pause_icon);
        isMusic6 = true;
        PlayMusic6();
    }
    /**
     * Stopping any preset also ends the vibration through stopMassage, even when the massage was
     * started separately with the power switch.
     */
    private void stopPreset5() {
        stopMassage();
        stopMusic4Process();
    }
    private void stopPreset4() {
        stopMassage();
        stopMusic3Process();
    }
    /**
     * Preset 3 pairs with track 5, so stopping it stops that track.
     */
    private void stopPreset3() {
        stopMassage();
        stopMusic5Process();
    }
    /**
     * Presets 2 and 4 both stop track 3 when they end.
     */
    private void stopPreset2() {
        stopMassage();
        stopMusic3Process();
    }
    private void stopPreset1() {
        stopMassage();
        stopMusic1Process();
    }
    private void stopMusic4Process() {
        music4.setImageResource(R.drawable.play_icon);
        isMusic4 = false;
        player4.stop();
    }
    private void startMusic4Process() {
        music4.setImageResource(R.drawable.pause_icon);
        isMusic4 = true;
        PlayMusic4();
    }
    private void stopMusic3Process() {
        music3.setImageResource(R.drawable.play_icon);
        isMusic3 = false;
        player3.stop();
    }
    private void startMusic3Process() {
        music3.setImageResource(R.drawable.pause_icon);
        isMusic3 = true;
        PlayMusic3();
    }
    private void stopMusic2Process() {
        music2.setImageResource(R.drawable.play_icon);
        isMusic2 = false;
        player2.stop();
    }
    private void startMusic2Process() {
        music2.setImageResource(R.drawable.pause_icon);
        isMusic2 = true;
        PlayMusic2();
    }
    private void stopMusic1Process() {
        music1.setImageResource(R.drawable.play_icon);
        isMusic1 = false;
        player1.stop();
    }
    /**
     * Each start method sets the pause icon and the flag, then PlayMusicN builds a new looping
     * player. Each stop method restores the play icon, clears the flag and stops that track's
     * player.
     */
    private void startMusic1Process() {
        music1.setImageResource(R.drawable.pause_icon);
        isMusic1 = true;
        PlayMusic1();
    }
    // Musics
    Boolean isMusic1;
    /**
     * The boxed music flags stay null until the app-mode-1 branch of initApp sets them false. The
     * toggles unbox them, so that branch must have run before a click.
     */
    Boolean isMusic2;
    Boolean isMusic3;
    Boolean isMusic4;
    Boolean isMusic5;
    Boolean isMusic6;
    Boolean isMusic7;
    Boolean isMusic8;
    Boolean isMusic9;
    Boolean isMusic10;
    /**
     * Each player is null until its track first plays; playTrack replaces the old instance and
     * releases it.
     */
    private MediaPlayer player1, player2, player3, player4, player5, player6, player7, player8, player9, player10; //ringtone
    private ImageView music1, music2, music3, music4, music5, music6, music7, music8, music9, music10,preset1,
            preset2,preset3,preset4,preset5;
    /**
     * The preset flags follow the same null-until-initApp rule as the music flags. After any
     * startPresetN, at most one of them is true, because each start clears the other four.
     */
    Boolean isPreset1;
    Boolean isPreset2;
    Boolean isPreset3;
    Boolean isPreset4;
    Boolean isPreset5;
    private void stopMusic5Process() {
        music5.setImageResource(R.drawable.play_icon);
        isMusic5 = false;
        player5.stop();
    }
    private void startMusic5Process() {
        music5.setImageResource(R.drawable.pause_icon);
        isMusic5 = true;
        PlayMusic5();
    }
    private void startPreset1() {
        // Each running preset is cleared (icon, flag, then its stop method) before the new preset
        // starts, so that preset's stopMassage and track stop run before the new pattern and track
        // are set up below.
        if (isPreset2){
            preset2.setImageResource(R.drawable.power_on);
            isPreset2 = false;
            stopPreset2();
        }
        if (isPreset3){
            preset3.setImageResource(R.drawable.power_on);
            isPreset3 = false;
            stopPreset3();
        }
        if (isPreset4){
            preset4.setImageResource(R.drawable.power_on);
            isPreset4 = false;
            stopPreset4();
        }
        if (isPreset5){
            preset5.setImageResource(R.drawable.power_on);
            isPreset5 = false;
            stopPreset5();
        }
        // Preset 1 is the mode 2 pattern plus track 1. playmode2 starts vibration directly, not
        // through startMassage, so isMassageOn and the power switch look stay unchanged.
        ModeTwoPattern();
        playmode2();
        startMusic1Process();
    }
    private void startPreset2() {
        if (isPreset1){
            preset1.setImageResource(R.drawable.power_on);
            isPreset1 = false;
            stopPreset1();
        }
        if (isPreset3){
            preset3.setImageResource(R.drawable.power_on);
            isPreset3 = false;
            stopPreset3();
        }
        if (isPreset4){
            preset4.setImageResource(R.drawable.power_on);
            isPreset4 = false;
            stopPreset4();
        }
        if (isPreset5){
            preset5.setImageResource(R.drawable.power_on);
            isPreset5 = false;
            stopPreset5();
        }
        // Preset 2 is the mode 3 pattern plus track 3.
        ModeThreePattern();
        playmode3();
        startMusic3Process();
    }
    private void startPreset3() {
        if (isPreset1){
            preset1.setImageResource(R.drawable.power_on);
            isPreset1 = false;
            stopPreset1();
        }
        if (isPreset2){
            preset2.setImageResource(R.drawable.power_on);
            isPreset2 = false;
            stopPreset2();
        }
        if (isPreset4){
            preset4.setImageResource(R.drawable.power_on);
            isPreset4 = false;
            stopPreset4();
        }
        if (isPreset5){
            preset5.setImageResource(R.drawable.power_on);
            isPreset5 = false;
            stopPreset5();
        }
        // Preset 3 is the mode 5 pattern plus track 5.
        ModeFivePattern();
        playmode5();
        startMusic5Process();
    }
    private void startPreset4() {
        if (isPreset1){
            preset1.setImageResource(R.drawable.power_on);
            isPreset1 = false;
            stopPreset1();
        }
        if (isPreset2){
            preset2.setImageResource(R.drawable.power_on);
            isPreset2 = false;
            stopPreset2();
        }
        if (isPreset3){
            preset3.setImageResource(R.drawable.power_on);
            isPreset3 = false;
            stopPreset3();
        }
        if (isPreset5){
            preset5.setImageResource(R.drawable.power_on);
            isPreset5 = false;
            stopPreset5();
        }
        // Preset 4 is the mode 4 pattern plus track 3. Switching here from preset 2 first stops
        // track 3 through stopPreset2, then startMusic3Process starts it again with a fresh
        // player.
        ModeFourPattern();
        playmode4();
        startMusic3Process();
    }
    private void startPreset5() {
        if (isPreset1){
            preset1.setImageResource(R.drawable.power_on);
            isPreset1 = false;
            stopPreset1();
        }
        if (isPreset2){
            preset2.setImageResource(R.drawable.power_on);
            isPreset2 = false;
            stopPreset2();
        }
        if (isPreset3){
            preset3.setImageResource(R.drawable.power_on);
            isPreset3 = false;
            stopPreset3();
        }
        if (isPreset4){
            preset4.setImageResource(R.drawable.power_on);
            isPreset4 = false;
            stopPreset4();
        }
        // Preset 5 is the mode 6 pattern plus track 4.
        ModeSixPattern();
        playmode6();
        startMusic4Process();
    }
    private void showSessionRatingDialog() {
        // Runs only when the remote default-rating flag is on. The same remote rating threshold,
        // cast to int, is passed as both the threshold and the session value.
        if(remoteConfigRepository.getDefaultRatingEnabled()) {
            new RatingDialog.Builder(ctx)
                    .threshold((int) remoteConfigRepository.getRatingThreshold())
                    .session((int) remoteConfigRepository.getRatingThreshold())
                    .onRatingBarFormSumbit(feedback -> {
                        Toasty.success(ctx, "Thanks for your feedback", Toast.LENGTH_SHORT).show();
                    }).build().show();
        }
    }
    private void initApp(View view) {
        // The assignment inside the call sets ctx first, so getCtx works from here on. Once must
        // be initialised before any markDone or beenDone call in the triggers below.
        Once.initialise(ctx =  view.getContext());
        // Needs ctx, so it must follow the line above. It opens the preferences and the remote
        // config that every later step reads.
        InitializeRemoteConfigData();
        manager = ReviewManagerFactory.create(ctx);
        // Starts the asynchronous review-info request early, so reviewInfo can be filled before
        // any trigger asks for a review.
        sendReviewRequest();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        // Views are found before the app-mode branch, so the click listeners set later have their
        // targets whichever layout is shown.
        initViews(view);

        // App mode 1 shows the full home screen and sets up billing. Any other value shows only
        // altLayout and skips billing, the flag resets, and every prompt in this branch.
        if(remoteConfigRepository.getAppMode() == 1){
            setupPayment();
            mainLayout.setVisibility(View.VISIBLE);
            altLayout.setVisibility(View.GONE);

            // Simple mode hides the music, preset and extra mode panels, and centres the remaining
            // card with zero side margins.
            if(remoteConfigRepository.getSimpleModeEnabled()){
                music_panel.setVisibility(View.GONE);
                preset_panel.setVisibility(View.GONE);
                optionalModePanels.setVisibility(View.GONE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cardView2.getLayoutParams();
                params.setMarginEnd(0);
                params.setMarginStart(0);
                params.gravity = Gravity.CENTER;
                cardView2.setLayoutParams(params);
            }else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cardView2.getLayoutParams();
                // Layout margins are in pixels, so this end margin of 30 is not scaled by screen
                // density.
                params.setMarginEnd(30);
                params.gravity = Gravity.START;
                cardView2.setLayoutParams(params);
            }
            pulseLayout.startRippleAnimation();
            // These are the only assignments that give the boxed toggle flags a value before the
            // first click, and they happen only in app mode 1.
            isMusic1 = false;
            isMusic2 = false;
            isMusic3 = false;
            isMusic4 = false;
            isMusic5 = false;
            isMusic6 = false;
            isMusic7 = false;
            isMusic8 = false;
            isMusic9 = false;
            isMusic10 = false;
            isPreset1 = false;
            isPreset2 = false;
            isPreset3 = false;
            isPreset4 = false;
            isPreset5 = false;
            // appOpenTrigger counts this launch, and Once keeps the count across launches.
            appOpenTrigger();
            showSessionRatingDialog();
            displayRatingDialog();
            // Ads stay visible until a general purchase has been stored in preferences by an
            // earlier or current billing result.
            if (!sharedpreferences.contains("global_unlock_purchase")) {
                isShowAds = true;
            }
            appSwitch = remoteConfigRepository.getAdSwitch();
            startPowerSwitchAnimation();

            // Config.DEVELOPER_APP_TEST_MODE bypasses both ad-switch branches; value 1 needs no
            // setup at this point.
            if(appSwitch == 2 && !Config.DEVELOPER_APP_TEST_MODE){
                initializeAppSwitch2();
            } else if(appSwitch == 3 && !Config.DEVELOPER_APP_TEST_MODE){
                initializeAppSwitch3();
            }
            if(!isShowAds){
                ads_panel.setVisibility(View.GONE);
            }
            // Runs while the billing queries may still be pending, so isGeneralPurchaseUnlocked
            // can still be false here for a buyer whose purchase has not been read yet.
            iapUpsellTrigger();
        }else {
            mainLayout.setVisibility(View.GONE);
            altLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Created only when the remote flag asks for it; dismissDialog checks the same flag before
     * touching it.
     */
    ProgressDialog progressDialog;
    /**
     * Built in setupPayment. queryIAP, querySubscription, launchPaymentDialog and handlePurchase
     * all use it, and none of them is reached without app mode 1.
     */
    private BillingClient billingClient;
    private void setupPayment() {
        // The dialog is not cancelable, so the screen stays blocked until queryIAP or
        // querySubscription calls dismissDialog after reading owned purchases, or until the
        // fragment is destroyed.
        if(remoteConfigRepository.getShowProgressDialogOnLaunch()){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setOwnerActivity(getActivity());
            progressDialog.setMessage("Loading");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        showLog("BILLING SETUP PAYMENT INITIATED AT FUNCTION");

        // The billing client calls this after each purchase flow. Each returned purchase goes to
        // handlePurchase, which acknowledges it and unlocks the product.
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled purchase shows a toast and, when both the last-chance and
                // subscription flags are on, the final subscription dialog.
                Toasty.info(ctx, "Amazing premium features are waiting for you to try out",Toast.LENGTH_LONG,true).show();
                if(remoteConfigRepository.getSubscriptionLastChanceActive()){
                    if(remoteConfigRepository.getSubscriptionStatus()){
                        showFinalSubscriptionDialog();
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // When the store reports an item as already owned, this branch grants the general
                // unlock, whatever product was attempted.
                activateGeneralIAPStatus();
            } else {
                showLog("UNKNOWN ERROR OCCURRED");
            }
        };
        // Pending purchases are enabled, but handlePurchase acts only on the PURCHASED state, so a
        // pending purchase unlocks nothing until it completes and is seen again.
        billingClient = BillingClient.newBuilder(ctx)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Connection is asynchronous. The callbacks below fill the SkuDetails fields and then read
        // owned purchases; until then every unlock flag stays false.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                showLog("BILLING SETUP COMPLETE");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    showLog("BILLING OK! START EITHER IAP OR SUBSCRIPTION PROCESS");


                    // In-app products take precedence: when both remote flags are on, subscription
                    // products are not queried on this path.
                    if(remoteConfigRepository.getInappPurchaseStatus()){
                        showLog("IAP PROCESS INITIATED");
                        List<String> skuList = new ArrayList<>();
                        skuList.add("global_unlock_purchase");
                        skuList.add("offer1");
                        skuList.add("offer2");
                        skuList.add("offer3");
                        skuList.add("insane_mode_unlocked");
                        skuList.add("wild_mode_unlocked");
                        // The test product is requested only in test mode; launchPaymentDialog
                        // substitutes it for real products.
                        if(isPaymentTestModeActive){
                            skuList.add(TEST_PAYMENT_KEY);
                        }
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                (billingResult1, skuDetailsList) -> {
                                    // More than 3 of the requested products must come back. With 3
                                    // or fewer, nothing is cached and queryIAP is skipped, so
                                    // owned purchases are not read and the progress dialog, if
                                    // shown, stays up.
                                    if(skuDetailsList != null && skuDetailsList.size() > 3){
                                        for(SkuDetails skuDetails : skuDetailsList) {
                                            showLog(skuDetails.getSku() + " price - " + skuDetails.getPrice());
                                            if(skuDetails.getSku().equals(TEST_PAYMENT_KEY)){
                                                if(isPaymentTestModeActive){
                                                    showLog("TEST IS ACTIVE AND TEST PRODUCT IS ACTIVE");
                                                }
                                                // test_product is cached whenever the store returns
                                                // it, but launchPaymentDialog uses it only in test
                                                // mode.
                                                test_product = skuDetails;
                                            }
                                            if (skuDetails.getSku().equals("global_unlock_purchase")) {
                                                // These are the store's formatted price strings.
                                                // showGlobalModePurchaseDialog displays them only
                                                // when non-empty.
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
                                                global_product_insane = skuDetails;
                                            }
                                            if (skuDetails.getSku().equals("wild_mode_unlocked")) {
                                                global_product_wild = skuDetails;
                                            }
                                        }
                                        // Owned purchases are read only after all returned details
                                        // are cached, so the purchase dialogs have products to
                                        // launch.
                                        queryIAP();
                                    }else showLog("no IAP found");
                                }
                        );
                    }else if(remoteConfigRepository.getSubscriptionStatus()){
                        showLog("SUBSCRIPTION PROCESS INITIATED");

                        List<String> skuList = new ArrayList<>();
                        skuList.add("vibe_sub_2");
                        skuList.add("vibe_sub");
                        skuList.add("vibe_sub_3");
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        billingClient.querySkuDetailsAsync(params.build(),
                                (billingResult13, skuDetailsList) -> {
                                    showLog("SUBSCRIPTION QUERY COMPLETED SUCCESSFULLY");

                                    if(skuDetailsList != null){
                                        // All three subscription products must come back (size
                                        // above 2). Otherwise nothing is cached and
                                        // querySubscription does not run.
                                        if(skuDetailsList.size() > 2){
                                            showLog("SUBSCRIPTION QUERY LIST CONTAINS " + skuDetailsList.size() + " PRODUCTS");

                                            for(SkuDetails skuDetails : skuDetailsList) {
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
                                            querySubscription();
                                        }else showLog("NO IAP subscription product found");

                                    }else showLog("NO IAP subscription product found");

                                }
                        );
                    }
                } else {
                    // After a failed setup no query runs, so the unlock flags stay false and the
                    // progress dialog, if shown, stays up.
                    showLog("BILLING INIT FAILED");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                showLog("BILLING DISCONNECTED");
                // Counts disconnects over the fragment's life, and reconnection is tried while the
                // count is at most Config.BILLING_RETRIAL_POLICY.
                billingRetrialPolicyCount +=1;
                if(billingRetrialPolicyCount <= Config.BILLING_RETRIAL_POLICY) {
                    // The retry repeats the product queries without the test SKU, and its own
                    // disconnect callback is empty, so a disconnect of this retried connection
                    // starts no further retry.
                    billingClient.startConnection(new BillingClientStateListener() {
                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if(remoteConfigRepository.getInappPurchaseStatus()){
                                    List<String> skuList = new ArrayList<>();
                                    skuList.add("global_unlock_purchase");
                                    skuList.add("offer1");
                                    skuList.add("offer2");
                                    skuList.add("offer3");
                                    skuList.add("insane_mode_unlocked");
                                    skuList.add("wild_mode_unlocked");
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                                    billingClient.querySkuDetailsAsync(params.build(),
                                            (billingResult1, skuDetailsList) -> {
                                                if(skuDetailsList != null && skuDetailsList.size() > 3){
                                                    for(SkuDetails skuDetails : skuDetailsList) {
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
                                                            global_product_insane = skuDetails;
                                                        }
                                                        if (skuDetails.getSku().equals("wild_mode_unlocked")) {
                                                            global_product_wild = skuDetails;
                                                        }
                                                    }
                                                    queryIAP();
                                                }else showLog("no IAP found");
                                            }
                                    );
                                }else if(remoteConfigRepository.getSubscriptionStatus()){
                                    List<String> skuList = new ArrayList<>();
                                    skuList.add("vibe_sub_2");
                                    skuList.add("vibe_sub");
                                    skuList.add("vibe_sub_3");
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                                    billingClient.querySkuDetailsAsync(params.build(),
                                            (billingResult13, skuDetailsList) -> {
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
                                                    querySubscription();
                                                } else showLog("No IAP subscription found");

                                            }
                                    );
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
        showLog("END BILLING SETUP PAYMENT INITIATED AT FUNCTION");
    }
    /**
     * Each field is null until the matching query callback caches it; for a null entry,
     * launchPaymentDialog shows a toast instead of a purchase flow.
     */
    SkuDetails global_product,test_product,global_sub_monthly,global_sub_weekly,global_sub_yearly,  global_product_offer1,
            global_product_offer2,global_product_offer3,global_product_insane,global_product_wild;
    private void querySubscription() {
        // queryPurchases returns the purchase list the billing client holds, without a callback.
        // It is called only from the subscription details callback, so the client is connected by
        // then.
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // Check if the purchases were successfully queried.
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        // A null list returns before dismissDialog, leaving the progress dialog up.
        if (purchases == null) return;
        dismissDialog();

        if(purchases.size() > 0){
            showLog("ACTIVE SUBSCRIPTIONS FOUND. SIZE IS - " + purchases.size());
            for(Purchase purchase: purchases){
                // Any of the three subscription SKUs activates the subscription. A non-empty list
                // without one of them shows neither the upsell nor the session dialog.
                if(purchase.getSku().equals("vibe_sub_2") || purchase.getSku().equals("vibe_sub") || purchase.getSku().equals("vibe_sub_3")){
                    activateSubscription();
                    showLog("Subscription Active on home - " + purchase.getSku());
                    upsell_panel.setVisibility(View.GONE);
                    // Hides the store tab once a subscription is confirmed; the call repeats for
                    // each matching purchase.
                    hideStoreTabItem();
                }
            }
        }else {
            showLog("No purchase found on home");
            if(remoteConfigRepository.getIapUpsell()){
                // Remote config text carries line breaks as a backslash followed by n, and replace
                // turns each into a real newline.
                upsell_text.setText(remoteConfigRepository.getIapUpsellText().replace("\\n", "\n"));
                upsell_panel.setVisibility(View.VISIBLE);
            }
            // Any NullPointerException raised while building the session dialog is absorbed here,
            // after the purchase check has finished.
            try {
                showSessionSubscribeDialog();
            }catch (NullPointerException e){

            }
        }
    }
    /**
     * Guarded by the remote flag that created the dialog plus null and showing checks, so both the
     * billing callbacks and onDestroy can call it.
     */
    private void dismissDialog() {
        if(remoteConfigRepository.getShowProgressDialogOnLaunch()){
            if(progressDialog != null){
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    private void queryIAP() {
        // Reads owned in-app purchases the same way querySubscription reads subscriptions, but it
        // does not change the upsell panel.
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // Check if the purchases were successfully queried.
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        if (purchases == null) return;
        dismissDialog();

        if(purchases.size() > 0){
            showLog("ACTIVE IAP PURCHASES FOUND. SIZE IS - " + purchases.size());
            for(Purchase purchase: purchases){
                // offer1, offer2, offer3 and global_unlock_purchase all give the general unlock,
                // so any one of the offers grants what the full product does.
                if(purchase.getSku().equals("offer1") || purchase.getSku().equals("offer2") || purchase.getSku().equals("offer3") || purchase.getSku().equals("global_unlock_purchase")){
                    activateGeneralIAPStatus();
                    showLog(purchase.getSku().toUpperCase().replace("_"," ") + " PURCHASE PAYMENT CONFIRMED");
                }else if(purchase.getSku().equals("insane_mode_unlocked")){
                    activateInsaneIAPStatus();
                    showLog("INSANE MODE PAYMENT CONFIRMED");
                }else if(purchase.getSku().equals("wild_mode_unlocked")){
                    activateWildIAPStatus();
                    showLog("WILD MODE PAYMENT CONFIRMED");
                }else if(purchase.getSku().equals(TEST_PAYMENT_KEY)){
                    activateTestProductStatus();
                    showLog("TEST MODE PAYMENT CONFIRMED");
                }
            }
        }
    }
    /**
     * These flags are in memory only, except that the general unlock also writes a preference key;
     * each new fragment starts all three at false.
     */
    boolean isGeneralPurchaseUnlocked = false;
    boolean isWildPurchaseUnlocked = false;
    boolean isInsanePurchaseUnlocked = false;
    private void activateTestProductStatus() { isPaymentTestProductUnlocked = true; }
    private void activateSubscription() {
        isSubActive = true;
    }
    /**
     * The preference write hides ads on later launches through isShowAds, while validateGeneralIAP
     * still reads only the field.
     */
    private void activateGeneralIAPStatus() {
        isGeneralPurchaseUnlocked = true;
        sharedpreferences.edit().putBoolean("global_unlock_purchase", true).apply();
    }
    private void activateInsaneIAPStatus() {
        isInsanePurchaseUnlocked = true;
    }
    private void activateWildIAPStatus() {
        isWildPurchaseUnlocked = true;
    }
    /**
     * Added to the product query only in test mode, but queryIAP and handlePurchase match it at
     * any time.
     */
    String TEST_PAYMENT_KEY = "android.test.purchased";
    /**
     * With test mode on, modes 3 and 4 unlock only through the test product, and
     * launchPaymentDialog swaps in the cached test product for every purchase.
     */
    boolean isPaymentTestModeActive = false;
    boolean isPaymentTestProductUnlocked = false;
    private void launchPaymentDialog(SkuDetails skuDetails) {
        if (skuDetails != null) {
            // Test mode together with in-app mode replaces the requested product with the cached
            // test product, subscription products included.
            if (isPaymentTestModeActive) {
                if(remoteConfigRepository.getInappPurchaseStatus()){
                    if(test_product != null){
                        skuDetails = test_product;
                    }
                }
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // requireActivity throws IllegalStateException when the fragment is detached. The
            // purchase result arrives later in the PurchasesUpdatedListener built in setupPayment.
            billingClient.launchBillingFlow(requireActivity(), flowParams).getResponseCode();
        } else {
            // A null product means its details query has not finished or did not return that SKU.
            Toasty.info(ctx,"Feature not available for now. Restart app and turn on internet",Toast.LENGTH_LONG,true).show();
        }
    }
    private void handlePurchase (Purchase purchase){
        // Only purchased and not yet acknowledged purchases are handled. Pending ones are skipped,
        // and already acknowledged ones are picked up by queryIAP or querySubscription at the next
        // launch.
        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            // User has purchased the item
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            // Unlocking happens inside the acknowledgement callback, so the feature stays locked
            // until that call returns.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                // Purchase acknowledgment completed
                showLog("PURCHASE COMPLETED FOR PRODUCT - " + purchase.getSku());
                // Offer and global products map to the general unlock, subscription SKUs to
                // isSubActive, and the mode products to their own flags, in the same way queryIAP
                // and querySubscription map them.
                if (purchase.getSku().equals("offer1") || purchase.getSku().equals("offer2") || purchase.getSku().equals("offer3") || purchase.getSku().equals("global_unlock_purchase")) {
                    activateGeneralIAPStatus();
                    Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                }else if (purchase.getSku().equals("vibe_sub_2") || purchase.getSku().equals("vibe_sub") || purchase.getSku().equals("vibe_sub_3") || purchase.getSku().equals("global_unlock_purchase")) {
                    activateSubscription();
                    upsell_panel.setVisibility(View.GONE);
                    Toasty.success(ctx, "Full experience unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                }else if (purchase.getSku().equals("insane_mode_unlocked")) {
                    activateInsaneIAPStatus();
                    // Buying insane mode also asks for a store review when the default-rating flag
                    // is on.
                    if(remoteConfigRepository.getDefaultRatingEnabled()){
                        showInAppReviewDialog();
                    }
                    Toasty.success(ctx, "Insane mode unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                }else if (purchase.getSku().equals("wild_mode_unlocked")) {
                    activateWildIAPStatus();
                    Toasty.success(ctx, "Wild mode unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                }else if (purchase.getSku().equals(TEST_PAYMENT_KEY)) {
                    activateTestProductStatus();
                    Toasty.success(ctx, "Test mode unlocked. Enjoy", Toast.LENGTH_SHORT, true).show();
                }
            });
        }
    }
    /**
     * Shared by the disconnect callback across every reconnection attempt, and never reset in this
     * class.
     */
    int billingRetrialPolicyCount = 0;
    private void appOpenTrigger() {
        // Once.markDone increments the stored count for the tag, and beenDone with Amount.exactly
        // is true only at that exact count. Example: with a remote value of 3, the review prompt
        // comes on the third launch only; later counts pass 3 and never match again.
        Once.markDone("appOpenTrigger");
        if(Once.beenDone("appOpenTrigger", Amount.exactly((int)remoteConfigRepository.getApp_open_rate_trigger()))){
            if(remoteConfigRepository.getRate_trigger_activated()){
                showInAppReviewDialog();
            }
        }
    }
    private void musicChangeTrigger() {
        // Same counting scheme using the music trigger value; the prompt also needs the remote
        // rate-trigger flag.
        Once.markDone("musicChangeTrigger");
        if(Once.beenDone("musicChangeTrigger", Amount.exactly((int)remoteConfigRepository.getMusic_play_rate_trigger()))){
            if(remoteConfigRepository.getRate_trigger_activated()){
                showInAppReviewDialog();
            }
        }
    }
    private void presetChangeTrigger() {
        // Counts preset taps that passed their gate; preset 1 counts only its starts.
        Once.markDone("presetChangeTrigger");
        if(Once.beenDone("presetChangeTrigger", Amount.exactly((int)remoteConfigRepository.getPreset_rate_trigger()))){
            if(remoteConfigRepository.getRate_trigger_activated()){
                showInAppReviewDialog();
            }
        }
    }
    private void modeChangeTrigger() {
        // Counts taps on the free modes and on paid modes once unlocked; locked taps are not
        // counted.
        Once.markDone("modeChangeTrigger");
        if(Once.beenDone("modeChangeTrigger", Amount.exactly((int)remoteConfigRepository.getMode_change_rate_trigger()))){
            if(remoteConfigRepository.getRate_trigger_activated()){
                showInAppReviewDialog();
            }
        }
    }
    private void startButtonTrigger() {
        // Counts every power-switch tap, whether it starts or stops the massage.
        Once.markDone("startButtonTrigger");
        if(Once.beenDone("startButtonTrigger", Amount.exactly((int)remoteConfigRepository.getStart_btn_rate_trigger()))){
            if(remoteConfigRepository.getRate_trigger_activated()){
                showInAppReviewDialog();
            }
        }
    }
    private void showInAppReviewDialog() {
        // new Handler() binds to the calling thread's looper, which is the main thread for every
        // caller here, and the task runs after 500 milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (reviewInfo != null) {
                // Nothing happens if the review info has not arrived. The completion result is
                // ignored, since the review API does not report whether a review was left.
                manager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener( task -> {
                });
            }
        }, 500);
    }
    private void iapUpsellTrigger() {
        // Counted only in in-app mode for users without the general unlock. Example: with a remote
        // value of 2, the second counted launch shows the purchase dialog, and the extra markDone
        // below raises the count to 3 so the dialog does not appear again.
        if(remoteConfigRepository.getInappPurchaseStatus() && !isGeneralPurchaseUnlocked){
            Once.markDone("iapUpsellTrigger");
        }
        if(Once.beenDone("iapUpsellTrigger", Amount.exactly((int) remoteConfigRepository.getIapUpsellTrigger()))){
            Once.markDone("iapUpsellTrigger");
            // Simple mode skips the dialog, but the count has already been advanced.
            if(!remoteConfigRepository.getSimpleModeEnabled()) showGlobalModePurchaseDialog();
        }
    }
    private void sendReviewRequest() {
        // requestReviewFlow runs asynchronously. A failed task leaves reviewInfo null, and every
        // later review prompt then does nothing.
        request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                reviewInfo = task.getResult();
            }
        });
    }
    private void startPowerSwitchAnimation() {
        // One full turn about the view's centre (pivot 0.5, 0.5 of its own size), lasting
        // Config.animation_count, at constant speed.
        RotateAnimation animRotate = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animRotate.setDuration(Config.animation_count);
        animRotate.setInterpolator(new LinearInterpolator());
        power_switch.startAnimation(animRotate);
    }
    private void initViews(View view) {
        // findViewById returns null for any id missing from the inflated layout, and the mode,
        // music and preset handlers dereference all of these fields.
        purchase_button = view.findViewById(R.id.purchase_button);
        power_switch = view.findViewById(R.id.power_on);
        powerMassageTxt = view.findViewById(R.id.powerMassageTxt);
        upsell_text = view.findViewById(R.id.upsell_text);
        learn_about = view.findViewById(R.id.learn_about);
        pulseLayout = view.findViewById(R.id.pulseLayout);
        ads_panel = view.findViewById(R.id.ads_panel);
        upsell_panel = view.findViewById(R.id.upsell_panel);
        mCustomAdsImage = view.findViewById(R.id.custom_image);
        mainLayout = view.findViewById(R.id.mainLayout);
        altLayout = view.findViewById(R.id.altView);
        music_panel = view.findViewById(R.id.music_panel);
        preset_panel = view.findViewById(R.id.preset_panel);
        cardView2 = view.findViewById(R.id.cardView2);
        optionalModePanels = view.findViewById(R.id.optionalModePanels);
        mode_1 = view.findViewById(R.id.mode_1);
        mode_2 = view.findViewById(R.id.mode_2);
        mode_3 = view.findViewById(R.id.mode_3);
        mode_4 = view.findViewById(R.id.mode_4);
        mode_5 = view.findViewById(R.id.mode_5);
        mode_6 = view.findViewById(R.id.mode_6);
        mode_7 = view.findViewById(R.id.mode_7);
        mode_8 = view.findViewById(R.id.mode_8);
        music1 = view.findViewById(R.id.music1);
        music2 = view.findViewById(R.id.music2);
        music3 = view.findViewById(R.id.music3);
        music4 = view.findViewById(R.id.music4);
        music5 = view.findViewById(R.id.music5);
        music6 = view.findViewById(R.id.music6);
        music7 = view.findViewById(R.id.music7);
        music8 = view.findViewById(R.id.music8);
        music9 = view.findViewById(R.id.music9);
        music10 = view.findViewById(R.id.music10);
        preset1 = view.findViewById(R.id.preset1);
        preset2 = view.findViewById(R.id.preset2);
        preset3 = view.findViewById(R.id.preset3);
        preset4 = view.findViewById(R.id.preset4);
        preset5 = view.findViewById(R.id.preset5);

    }
    private void showSubscriptionDialog() {
        // getContext is null when the fragment is detached, and then no dialog is built.
        if(getContext() != null){
            dialog = new Dialog(getContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            String subscriptionUiVariant = remoteConfigRepository.getSubscriptionUiVariant();
            // Only "baseline" and "a" set a layout, and the lookups and setText calls below need
            // one of those two layouts.
            if(subscriptionUiVariant.equals("baseline")) dialog.setContentView(R.layout.subscribe_onboarding_dialog);
            else if(subscriptionUiVariant.equals("a")) dialog.setContentView(R.layout.subscribe_onboarding_dialog_variant_a);
            dialog.setTitle("Get started");
            Button purchaseButton = dialog.findViewById(R.id.purchase_button);
            ImageView purchase_img = dialog.findViewById(R.id.purchase_img);
            ImageView close_button = dialog.findViewById(R.id.close_button);
            TextView label_post_header = dialog.findViewById(R.id.label_post_header);
            TextView label_post = dialog.findViewById(R.id.label_post);
            TextView  freeTrialLabel = dialog.findViewById(R.id.free_trial_label);


            // Only variant a bounces the header image.
            if(subscriptionUiVariant.equals("a")){
                ViewAnimator
                        .animate(purchase_img)
                        .bounce()
                        .start();
            }

            label_post_header.setText(remoteConfigRepository.getFreeTrialHeader().replace("\\n", "\n"));
            label_post.setText(remoteConfigRepository.getFreeTrialDescription().replace("\\n", "\n"));
            purchaseButton.setText(remoteConfigRepository.getFreeTrialCTA().replace("\\n", "\n"));
            freeTrialLabel.setText(remoteConfigRepository.getFreeTrialDisclaimer().replace("\\n", "\n"));

            // Closing can lead straight into the final subscription dialog, which reassigns the
            // shared dialog field.
            close_button.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("close_subscription_dialog_event",null);
                dialog.dismiss();
                if(remoteConfigRepository.getSubscriptionLastChanceActive()){
                    showFinalSubscriptionDialog();
                }
            });
            // The remote subscription mode picks the SKU: "weekly", "monthly" or "yearly". Any
            // other value, or subscriptions switched off, just closes the dialog without launching
            // a purchase.
            purchaseButton.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("shown_free_trial_payment_home",null);
                dialog.dismiss();
                if(remoteConfigRepository.getSubscriptionStatus()){
                    if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                        launchPaymentDialog(global_sub_weekly);
                        if(global_sub_weekly != null) showLog("WEEKLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_weekly.getSku());
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                        launchPaymentDialog(global_sub_monthly);
                        if(global_sub_monthly != null) showLog("MONTHLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_monthly.getSku());
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                        launchPaymentDialog(global_sub_yearly);
                        if(global_sub_yearly != null) showLog("YEARLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_yearly.getSku());
                    }
                }
            });
            dialog.show();
            // Logged after show, so the event marks a dialog actually displayed.
            mFirebaseAnalytics.logEvent("shown_subscription_dialog_home",null);
        }
    }

    private void showFinalSubscriptionDialog() {
        if(getContext() != null){
            // Uses one fixed layout with a shaking purchase button; closing it leads to no further
            // dialog.
            dialog = new Dialog(getContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            dialog.setContentView(R.layout.final_subscribe_onboarding_dialog_variant_a);
            dialog.setTitle("Get started");
            Button purchaseButton = dialog.findViewById(R.id.purchase_button);
            ImageView purchase_img = dialog.findViewById(R.id.purchase_img);
            ImageView close_button = dialog.findViewById(R.id.close_button);
            TextView label_post_header = dialog.findViewById(R.id.label_post_header);
            TextView label_post = dialog.findViewById(R.id.label_post);
            TextView  freeTrialLabel = dialog.findViewById(R.id.free_trial_label);

            label_post_header.setText(remoteConfigRepository.getFreeTrialHeader().replace("\\n", "\n"));
            label_post.setText(remoteConfigRepository.getFreeTrialDescription().replace("\\n", "\n"));
            purchaseButton.setText(remoteConfigRepository.getFreeTrialCTA().replace("\\n", "\n"));
            freeTrialLabel.setText(remoteConfigRepository.getFreeTrialDisclaimer().replace("\\n", "\n"));

            close_button.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("close_final_subscription_dialog_event",null);
                dialog.dismiss();
            });
            ViewAnimator
                    .animate(purchaseButton)
                    .shake()
                    .start();
            // The purchase button makes the same weekly, monthly or yearly choice as
            // showSubscriptionDialog.
            purchaseButton.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("shown_free_trial_payment_home",null);
                dialog.dismiss();
                if(remoteConfigRepository.getSubscriptionStatus()){
                    if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                        launchPaymentDialog(global_sub_weekly);
                        if(global_sub_weekly != null) showLog("WEEKLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_weekly.getSku());
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                        launchPaymentDialog(global_sub_monthly);
                        if(global_sub_monthly != null) showLog("MONTHLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_monthly.getSku());
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                        launchPaymentDialog(global_sub_yearly);
                        if(global_sub_yearly != null) showLog("YEARLY SUBSCRIPTION DIALOG FLOW LAUNCHED - " + global_sub_yearly.getSku());
                    }
                }
            });
            dialog.show();
            mFirebaseAnalytics.logEvent("shown_subscription_dialog_home",null);
        }
    }

    private void showLog(String message) {
        // All debug output goes to the vibrator-debug log tag at debug level.
        Log.d("vibrator-debug", message);
    }
    private void hideStoreTabItem() {
        // The host activity must be a Dashboard, or the cast throws ClassCastException. Removing a
        // menu item that is already gone does nothing, so repeated calls are fine.
        if(getActivity() != null){
            ((Dashboard)getActivity()).getBottomNavigationView().getMenu().removeItem(R.id.navigation_store);
        }
    }
    private void showRatingDialog() {
        // Uses the default dialog theme, unlike the full-screen purchase dialogs; with no close
        // button, it ends through the rate button or the dialog's standard cancel behaviour.
        dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.rate_us_dialog);
        dialog.setTitle("Please rate us to unlock this mode");
        Button rate = dialog.findViewById(R.id.rate_button);

        rate.setOnClickListener(view -> {
            mFirebaseAnalytics.logEvent("rate_app",null);
            dialog.dismiss();
            // Opens the app's store listing as an ACTION_VIEW intent.
            uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app");
            launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
            // rateDone is written after startActivity returns. The stored 0 does not matter,
            // because every gate checks only contains.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("rateDone",0);
            editor.apply();
        });
        dialog.show();
    }
    private void showInsaneModePurchaseDialog() {
        // mProductID is recorded, but the purchase button below picks its product from the remote
        // subscription flag and global_product_insane.
        mProductID = "insane_mode_unlocked";

        dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.purchase_dialog_insane);
        dialog.setTitle("Unlock insane mode");
        Button purchaseButton = dialog.findViewById(R.id.purchase_button);
        ImageView purchase_img = dialog.findViewById(R.id.purchase_img);
        TextView label_post_header = dialog.findViewById(R.id.label_post_header);
        TextView label_post = dialog.findViewById(R.id.label_post);
        StepView step_view = dialog.findViewById(R.id.step_view);
        List<String> steps = new ArrayList<>();
        steps.add("Get started");
        steps.add("Complete");

        step_view.setSteps(steps);
        // Moves the two-label step view to index 1, the second label.
        step_view.go(1, true);

        // Moderated status replaces the layout's built-in texts and image with remote-config text
        // and a local drawable.
        if(remoteConfigRepository.getModeratedStatus()){
            label_post_header.setText(remoteConfigRepository.getInsaneModeHeader());
            label_post.setText(remoteConfigRepository.getInsaneModeBody());
            purchaseButton.setText(remoteConfigRepository.getPurchaseCTA());
            purchase_img.setImageResource(R.drawable.energy);
        }
        purchaseButton.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("present_offer",null);
            dialog.dismiss();
            // With subscriptions on, the insane dialog sells the subscription chosen by mode.
            // Otherwise it launches global_product_insane, which is null if its details were not
            // cached.
            if(remoteConfigRepository.getSubscriptionStatus()){
                if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                    launchPaymentDialog(global_sub_weekly);
                }
                if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                    launchPaymentDialog(global_sub_monthly);
                }
                if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                    launchPaymentDialog(global_sub_yearly);
                }
            }else {
                launchPaymentDialog(global_product_insane);
            }
        });
        dialog.show();
        // Widens the window to the full screen width, with height following the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    //Wild Mode Purchase Dialog
    private void showWildModePurchaseDialog() {
        // Same structure as the insane dialog, with the wild product, texts and image.
        mProductID = "wild_mode_unlocked";

        dialog = new Dialog(requireContext());
        dialog.setContentView(R.layout.purchase_dialog_wild);
        dialog.setTitle("Unlock wild mode");
        Button purchaseButton = dialog.findViewById(R.id.purchase_button);
        TextView label_post_header = dialog.findViewById(R.id.label_post_header);
        ImageView purchase_img = dialog.findViewById(R.id.purchase_img);
        TextView label_post = dialog.findViewById(R.id.label_post);
        StepView step_view = dialog.findViewById(R.id.step_view);
        List<String> steps = new ArrayList<>();
        steps.add("Get started");
        steps.add("Complete");
        step_view.setSteps(steps);
        step_view.go(1, true);

        if(remoteConfigRepository.getModeratedStatus()){
            label_post_header.setText(remoteConfigRepository.getWildModeHeader());
            label_post.setText(remoteConfigRepository.getWildModeBody());
            purchaseButton.setText(remoteConfigRepository.getPurchaseCTA());
            purchase_img.setImageResource(R.drawable.green_energy);
        }
        purchaseButton.setOnClickListener(v -> {
            mFirebaseAnalytics.logEvent("present_offer",null);
            dialog.dismiss();
            if(remoteConfigRepository.getSubscriptionStatus()){
                if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                    launchPaymentDialog(global_sub_weekly);
                }
                if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                    launchPaymentDialog(global_sub_monthly);
                }
                if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                    launchPaymentDialog(global_sub_yearly);
                }
            }else {
                launchPaymentDialog(global_product_wild);
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Empty until the in-app details query fills them, so the global dialog then shows empty offer
     * prices and a plain Unlock label.
     */
    private String IAP_PRICE = "", IAP_OFFER1_PRICE = "",IAP_OFFER2_PRICE = "",IAP_OFFER3_PRICE = "";
    private void showGlobalModePurchaseDialog() {
        if(getContext() != null){
            dialog = new Dialog(getContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.purchase_global_unlock_dialog);
            dialog.setTitle("Unlock everything");
            Button purchaseButton1 = dialog.findViewById(R.id.purchase_button);
            Button purchaseButton3 = dialog.findViewById(R.id.purchase_button3);
            ProgressBar mainProgressBar = dialog.findViewById(R.id.mainProgressBar);
            ImageView purchase_img = dialog.findViewById(R.id.purchase_img);
            TextView label_post_header = dialog.findViewById(R.id.label_post_header);
            ImageView close_button = dialog.findViewById(R.id.close_button);

            LinearLayout altOfferPanel = dialog.findViewById(R.id.altOfferPanel);
            LinearLayout mainOfferPanel = dialog.findViewById(R.id.mainOfferPanel);

            RelativeLayout altOffer1 = dialog.findViewById(R.id.altOffer1);
            RelativeLayout altOffer2 = dialog.findViewById(R.id.altOffer2);
            RelativeLayout altOffer3 = dialog.findViewById(R.id.altOffer3);
            RelativeLayout altLayout3 = dialog.findViewById(R.id.altLayout3);

            TextView offerPrice1 = dialog.findViewById(R.id.offerPrice1);
            TextView offerPrice2 = dialog.findViewById(R.id.offerPrice2);
            TextView offerPrice3 = dialog.findViewById(R.id.offerPrice3);
            TextView altOfferHeader = dialog.findViewById(R.id.altOfferHeader);
            TextView mainOfferHeader = dialog.findViewById(R.id.mainOfferHeader);


            purchase_img.setVisibility(View.VISIBLE);
            mainProgressBar.setVisibility(View.GONE);
            close_button.setVisibility(View.VISIBLE);

            // remote config home setting
            altOfferHeader.setText(remoteConfigRepository.getAltOfferHeader());
            mainOfferHeader.setText(remoteConfigRepository.getMainOfferHeader());
            // Purchase mode 1 shows the main offer panel, 2 the three-offer panel, and any other
            // value only altLayout3.
            if(remoteConfigRepository.getPurchaseMode() == 1) {
                mainOfferPanel.setVisibility(View.VISIBLE);
                altOfferPanel.setVisibility(View.GONE);
                altLayout3.setVisibility(View.GONE);
            }
            else if(remoteConfigRepository.getPurchaseMode() == 2){
                mainOfferPanel.setVisibility(View.GONE);
                altOfferPanel.setVisibility(View.VISIBLE);
                altLayout3.setVisibility(View.GONE);
            }else {
                mainOfferPanel.setVisibility(View.GONE);
                altOfferPanel.setVisibility(View.GONE);
                altLayout3.setVisibility(View.VISIBLE);
            }

            if(IAP_OFFER1_PRICE.length() > 0){
                offerPrice1.setText(IAP_OFFER1_PRICE);
            }else offerPrice1.setText("");
            if(IAP_OFFER2_PRICE.length() > 0){
                offerPrice2.setText(IAP_OFFER2_PRICE);
            }else offerPrice2.setText("");
            if(IAP_OFFER3_PRICE.length() > 0){
                offerPrice3.setText(IAP_OFFER3_PRICE);
            }else offerPrice3.setText("");

            // purchaseButton3 and purchaseButton1 behave the same: with subscriptions on they
            // launch the SKU chosen by mode, otherwise global_product.
            purchaseButton3.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("new_app_purchase_flow",null);
                dialog.dismiss();
                if(remoteConfigRepository.getSubscriptionStatus()){
                    if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                        launchPaymentDialog(global_sub_weekly);
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                        launchPaymentDialog(global_sub_monthly);
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                        launchPaymentDialog(global_sub_yearly);
                    }
                }else {
                    launchPaymentDialog(global_product);
                }
            });
            // The alternative offers launch their in-app products directly, with no subscription
            // branch, and each of them grants the general unlock.
            altOffer1.setOnClickListener(v -> {
                dialog.dismiss();
                launchPaymentDialog(global_product_offer1);
            });
            altOffer2.setOnClickListener(v -> {
                dialog.dismiss();
                launchPaymentDialog(global_product_offer2);
            });
            altOffer3.setOnClickListener(v -> {
                dialog.dismiss();
                launchPaymentDialog(global_product_offer3);
            });

            if(IAP_PRICE.length() > 0){
                // Example: a cached price string P gives the label "Unlock for P"; before the
                // query finishes it reads just "Unlock".
                purchaseButton1.setText("Unlock for "+IAP_PRICE);
            }else purchaseButton1.setText("Unlock");

            purchaseButton1.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("new_app_purchase_flow",null);
                dialog.dismiss();
                if(remoteConfigRepository.getSubscriptionStatus()){
                    if(remoteConfigRepository.getSubscriptionMode().equals("weekly")){
                        launchPaymentDialog(global_sub_weekly);
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("monthly")){
                        launchPaymentDialog(global_sub_monthly);
                    }
                    if(remoteConfigRepository.getSubscriptionMode().equals("yearly")){
                        launchPaymentDialog(global_sub_yearly);
                    }
                }else {
                    launchPaymentDialog(global_product);
                }
            });
            dialog.show();


            close_button.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("close_purchase_dialog_event",null);
                dialog.dismiss();
            });
        }

    }
    private void InitializeRemoteConfigData() {
        // Preferences live in a private file named "Extreme vibrator", and getCtx needs ctx, which
        // initApp sets on its first line.
        sharedpreferences = getCtx().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
        remoteConfigRepository = new FirebaseRemoteConfigRepository();
        remoteConfigRepository.init(ctx);
    }

    /**
     * Holds 1 to 8, set by the mode pattern methods and read by startMassage;
     * initializeVibrationMode sets 1 at start.
     */
    private int activeMode;
    /**
     * Starts at 4, so submitting rating variant 1 without touching the bar opens the store page.
     * Later rating dialogs in the same fragment reuse the last value.
     */
    int defaultRating = 4;

    //experimental
    private int numberOfTimes = 700;

    //power off
    private void startMassage(){
        // When getCtx is null, the Dashboard activity is started instead. Otherwise the switch
        // takes its stop look, isMassageOn becomes true, a review is requested, and the pattern
        // for activeMode plays.
        if(getCtx() != null){
            int color = ContextCompat.getColor(getCtx(), R.color.lightPurple);
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_off);
            powerMassageTxt.setText(getString(R.string.stop_massage_text));

            isMassageOn = true;
            // Every start requests a review, the screen-off replay included, so a prompt can
            // follow any start once reviewInfo has loaded.
            showInAppReviewDialog();
            // An activeMode outside 1 to 8 plays nothing, while the switch still shows the running
            // state.
            if (activeMode == 1) {
                playmode1();
            }
            if (activeMode == 2) {
                playmode2();
            }
            if (activeMode == 3) {
                playmode3();
            }
            if (activeMode == 4) {
                playmode4();
            }
            if (activeMode == 5) {
                playmode5();
            }
            if (activeMode == 6) {
                playmode6();
            }
            if (activeMode == 7) {
                playmode7();
            }
            if (activeMode == 8) {
                playmode8();
            }
        }else {
            startActivity(new Intent(ctx, Dashboard.class));
        }
    }

    private void stopMassage(){
        int color = ContextCompat.getColor(getCtx(), R.color.material_pink);
        if(getCtx() != null){
            // Restores the switch's start look, clears isMassageOn and stops any running pattern,
            // including one a preset started.
            power_switch.setColorFilter(color);
            power_switch.setImageResource(R.drawable.power_on);
            powerMassageTxt.setText(getString(R.string.start_massage));
            isMassageOn = false;
            Rumble.stop();
            // normal_mode_first_use is a one-shot tag. The toast appears only if the first stop
            // ever happens in mode 1; a first stop in mode 2 marks the tag silently, and stops in
            // other modes leave it unmarked.
            if (activeMode == 1){
                if (!Once.beenDone("normal_mode_first_use")) {
                    Once.markDone("normal_mode_first_use");
                    showToast("Great job! Next, try out insane mode");
                }
            }
            if (activeMode == 2){
                if (!Once.beenDone("normal_mode_first_use")) {
                    Once.markDone("normal_mode_first_use");
                }
            }
        }else {
            startActivity(new Intent(ctx, Dashboard.class));
        }
    }
    private ImageView mode_1,mode_2,mode_3,mode_4,mode_5,mode_6,mode_7,mode_8;

    private void displayRatingDialog() {
        // Runs only when the remote custom-rating flag is on, passing the remote variant number
        // cast to int.
        if(remoteConfigRepository.getCustom_rating_dialog_enabled()){
            showRatingVariantDialog((int)remoteConfigRepository.getRating_variants());
        }
    }
    private void showRatingVariantDialog(int variant) {
        if(getContext() != null){
            dialog = new Dialog(getContext(),android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.custom_rating_dialog);
            dialog.setTitle("What do you think of our app ?");
            RelativeLayout variant_a = dialog.findViewById(R.id.variant_a);
            RelativeLayout variant_b = dialog.findViewById(R.id.variant_b);
            ImageView close_button = dialog.findViewById(R.id.close_button);

            // The close button logs an event carrying the variant number, for example
            // shown_custom_rating_dialog_2 for variant 2.
            close_button.setOnClickListener(v -> {
                mFirebaseAnalytics.logEvent("shown_custom_rating_dialog_" + variant,null);
                dialog.dismiss();
            });


            if(variant == 1){
                variant_a.setVisibility(View.VISIBLE);
                mFirebaseAnalytics.logEvent("shown_custom_rating_variant_one",null);
                Button rating_submit_btn = dialog.findViewById(R.id.rating_submit_btn);
                SmileyRatingView smileyView = dialog.findViewById(R.id.smiley_view);
                RatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
                ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
                    // Five stars are capped at four. Example: 5.0 becomes 4.0, the smiley shows 4,
                    // defaultRating becomes 4, and submit opens the store page; 3.5 casts to 3,
                    // and submit only closes the dialog.
                    if(rating == 5.0f){
                        rating = 4.0f;
                    }
                    smileyView.setSmiley(rating);
                    defaultRating = (int) rating;
                });
                rating_submit_btn.setOnClickListener(v -> {
                    // Ratings of 4 or more go to the store page, but unlike showRatingDialog
                    // nothing writes rateDone here.
                    if(defaultRating >=4){
                        openAppPage();
                        dialog.dismiss();
                    }else {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else if(variant == 2){
                variant_b.setVisibility(View.VISIBLE);
                mFirebaseAnalytics.logEvent("shown_custom_rating_variant_one",null);
                Button rating_submit_btn_2 = dialog.findViewById(R.id.rating_submit_btn_2);
                SmileyRating smile_rating = dialog.findViewById(R.id.smile_rating);
                smile_rating.setSmileySelectedListener(smiley -> {
                    // GREAT and GOOD both count as 5; any other smiley stores smiley.getRating().
                    if(SmileyRating.Type.GREAT == smiley || SmileyRating.Type.GOOD == smiley){
                        defaultRating = 5;
                        showLog("Wow, the user gave high rating");
                    }else {
                        defaultRating = smiley.getRating();
                    }
                });
                // Preselects a rating of 5 with animation before the user touches the control.
                smile_rating.setRating(5,true);
                rating_submit_btn_2.setOnClickListener(v -> {
                    if(defaultRating >=4){
                        openAppPage();
                        dialog.dismiss();
                    }else {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }else if(variant == 3){
                // Variant 3 is built and shown by AppRatingDialog, with trigger and repeat counts
                // of 1. Variants other than 1 to 3 show nothing.
                new AppRatingDialog.Builder(ctx)
                        .setTriggerCount(1)
                        .setRepeatCount(1)
                        .setLayoutBackgroundColor(R.color.white)
                        .setIconDrawable(true,ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher_round))
                        .setTitleText(R.string.rating_dialog_custom_title)
                        .setTitleTextColor(R.color.home_actions)
                        .setMessageText(R.string.rating_dialog_custom_message)
                        .setMessageTextColor(R.color.home_actions)
                        .setMessageTextSize(R.dimen.text20sp)
                        .setRateButtonText("Rate App", null)
                        .setRateButtonBackground(R.color.cta_green)
                        .build()
                        .show();
            }
        }

    }
    private void openAppPage() {
        // Uses the same store-listing intent as showRatingDialog but writes no rateDone, so rating
        // from here does not unlock gated controls.
        uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app");
        launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
    private void initializeVibrationMode() {
        // Rumble.init must run before any pattern plays. Mode 1 is the starting mode, though only
        // its own icon is set here.
        Rumble.init(getCtx());
        activeMode = 1;
        mode_1.setImageResource(R.drawable.mode1_on);
    }
    private void ModeOnePattern() {
        // Each mode pattern method sets activeMode and repaints all eight icons. Modes 5 to 8 use
        // the mode3 and mode4 drawables when off and mode4_on when on.
        activeMode = 1;
        mode_1.setImageResource(R.drawable.mode1_on);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);
    }
    private void ModeTwoPattern() {
        activeMode = 2;
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2_on);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);
    }
    private void ModeThreePattern() {
        activeMode = 3;
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3_on);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);

    }
    private void ModeFourPattern() {
        activeMode = 4;
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4_on);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);
    }
    private void ModeFivePattern() {
        activeMode = 5;

        // Glide loads the drawable that getImage resolves by name, sized to 65 by 65 with every
        // disk cache strategy, into mode_1.
        Glide.with(getCtx()).load(getImage()).override(65,65)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(mode_1);
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode4_on);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);

    }
    private void ModeSixPattern() {
        activeMode = 6;
        Glide.with(getCtx()).load(getImage()).override(65,65)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(mode_1);
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4_on);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4);
    }
    private void ModeSevenPattern() {
        activeMode = 7;
        Glide.with(getCtx()).load(getImage()).override(65,65)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(mode_1);
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode4_on);
        mode_8.setImageResource(R.drawable.mode4);
    }
    private void ModeEightPattern() {
        activeMode = 8;
        Glide.with(getCtx()).load(getImage()).override(65,65)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(mode_1);
        mode_1.setImageResource(R.drawable.mode1);
        mode_2.setImageResource(R.drawable.mode2);
        mode_3.setImageResource(R.drawable.mode3);
        mode_4.setImageResource(R.drawable.mode4);
        mode_5.setImageResource(R.drawable.mode3);
        mode_6.setImageResource(R.drawable.mode4);
        mode_7.setImageResource(R.drawable.mode3);
        mode_8.setImageResource(R.drawable.mode4_on);
    }

    private void playmode1() {
        Rumble.stop();
        // Each playmode method stops the current pattern first, so a new pattern does not run on
        // top of the old one. Mode 1 is a single beat of 300 with no rest, played numberOfTimes
        // (700) times.
        Rumble.makePattern().beat(300).playPattern(numberOfTimes);
    }
    private void playmode2() {
        Rumble.stop();
        // One cycle sums to 50+50+50+50+200+50+700+100+900 = 2150, so 700 repeats span 1,505,000
        // of the pattern's time units.
        Rumble.makePattern().beat(50).rest(50).beat(50).rest(50).beat(200).rest(50).beat(700).rest(100).beat(900).playPattern(numberOfTimes);
    }

    private void playmode3() {
        Rumble.stop();
        // Beats shorten from 800 through 400 and 200 to three of 50, each followed by a rest of
        // 100; one cycle sums to 2050.
        Rumble.makePattern().beat(800).rest(100).beat(400).rest(100).beat(200).rest(100).beat(50).rest(100).beat(50).rest(100).beat(50).playPattern(numberOfTimes);
    }

    private void playmode4() {
        Rumble.stop();
        // Contains two rests in a row, 100 then 50, between the beat of 50 and the last beat.
        Rumble.makePattern().beat(50).rest(100).beat(200).rest(50).beat(400).rest(50).beat(50).rest(100).rest(50).beat(50).playPattern(numberOfTimes);
    }

    private void playmode5() {
        Rumble.stop();
        // The rests of 100 and 300 in a row form the longest pause before the closing beat of 50.
        Rumble.makePattern().beat(300).rest(100).beat(300).rest(50).beat(100).rest(50).beat(300).rest(100).rest(300).beat(50).playPattern(numberOfTimes);

    }
    private void playmode6() {
        Rumble.stop();
        // The rests of 500 and 50 in a row come before the closing beat of 100.
        Rumble.makePattern().beat(500).rest(100).beat(50).rest(50).beat(500).rest(50).beat(50).rest(500).rest(50).beat(100).playPattern(numberOfTimes);
    }
    private void playmode7() {
        Rumble.stop();
        // The rests of 300 and 50 in a row come before the closing beat of 200.
        Rumble.makePattern().beat(200).rest(100).beat(500).rest(50).beat(400).rest(100).beat(50).rest(300).rest(50).beat(200).playPattern(numberOfTimes);
    }
    private void playmode8() {
        Rumble.stop();
        // One cycle sums to 200+100+600+50+400+50+200+50+200 = 1850.
        Rumble.makePattern().beat(200).rest(100).beat(600).rest(50).beat(400).rest(50).beat(200).rest(50).beat(200).playPattern(numberOfTimes);
    }

    public void PlayMusic1() {
        // Each PlayMusicN stores the new player in its own field and differs from the others only
        // in that field, its raw resource and its analytics event name.
        player1 = playTrack(player1, R.raw.music1, "music_1_play");
    }

    public void PlayMusic2() {
        player2 = playTrack(player2, R.raw.music2, "music_2_play");
    }

    public void PlayMusic3() {
        player3 = playTrack(player3, R.raw.music3, "music_3_play");
    }

    public void PlayMusic4() {
        player4 = playTrack(player4, R.raw.music4, "music_4_play");
    }

    public void PlayMusic5() {
        player5 = playTrack(player5, R.raw.music5, "music_5_play");
    }

    public void PlayMusic6() {
        player6 = playTrack(player6, R.raw.music6, "music_6_play");
    }

    public void PlayMusic7() {
        player7 = playTrack(player7, R.raw.music7, "music_7_play");
    }

    public void PlayMusic8() {
        player8 = playTrack(player8, R.raw.music8, "music_8_play");
    }

    public void PlayMusic9() {
        player9 = playTrack(player9, R.raw.music9, "music_9_play");
    }

    public void PlayMusic10() {
        player10 = playTrack(player10, R.raw.music10, "music_10_play");
    }
    /**
     * Plays a track over and over until its player is stopped. musicPlayerVolume is a percentage.
     */
    private MediaPlayer playTrack(MediaPlayer previous, int track, String event_name) {
        // A track started again, by its button and then a preset, replaces its earlier player.
        if (previous != null) previous.release();
        // MediaPlayer.create builds and prepares the player from the raw resource using ctx, so
        // start can follow at once.
        MediaPlayer player = MediaPlayer.create(ctx, track);
        // Example: 60 / 100f gives 0.6 for both the left and the right channel.
        player.setVolume(musicPlayerVolume / 100f, musicPlayerVolume / 100f);
        player.setLooping(true);
        player.start();
        // Both toasts appear on every play, including plays a preset starts.
        showNowPlaying();
        logMusicPlay(event_name);
        return player;
    }
    private void Load_NewAdRequest() {
    }
    private void showNowPlaying() {
        Toasty.success(ctx,"Now playing", Toast.LENGTH_SHORT,true).show();
        Toasty.success(ctx,"You can play more than one sound", Toast.LENGTH_SHORT,true).show();

    }
    private void logMusicPlay(String event_name) {
        mFirebaseAnalytics.logEvent(event_name,null);
    }
    // App Switches
// 1. Full ad, 2. Custom Ad, 3. Normal app without💵
    private void decideToShowAds() {
        // Counts ad opportunities in preferences. Example with a remote count of 5: the first call
        // stores 1, and later calls go 1→2, 2→3, then 3 (equal to 5−2) requests an ad when
        // appSwitch is 1 and stores 4, 4→5, and 5 resets the stored value to 0.
        if(sharedpreferences.contains("mAdLoadCount")){
            ad_load_count = sharedpreferences.getInt("mAdLoadCount",0);
            // Reaching the remote count resets the cycle without requesting an ad.
            if(ad_load_count == remoteConfigRepository.getAdLoadCount()){
                resetAdLoadCount();
            }else if(ad_load_count == remoteConfigRepository.getAdLoadCount() - 2){
                if(appSwitch == 1){
                    Load_NewAdRequest();
                }
                incrementLoadCount();
            }else {
                incrementLoadCount();
            }
        }else {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("mAdLoadCount",1);
            editor.apply();
        }
    }
    private void resetAdLoadCount() {
        // Writes 0 to preferences but leaves the ad_load_count field unchanged; the next call
        // re-reads the stored value before using it.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("mAdLoadCount",0);
        editor.apply();
    }
    private void incrementLoadCount() {
        // Increments the value just read from preferences and writes it back, so the field and the
        // stored count match after this call.
        ad_load_count++;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("mAdLoadCount",ad_load_count);
        editor.apply();
    }
    /**
     * Cached copy of the stored mAdLoadCount, refreshed at the start of each decideToShowAds call
     * that finds the key.
     */
    private int ad_load_count;
    private ImageView power_switch;
    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered in onViewCreated before the view goes away, so
        // screen-off broadcasts cannot reach startMassage without views.
        getCtx().unregisterReceiver(wakeLockReceiver);
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        // Closes the launch progress dialog if billing never dismissed it.
        dismissDialog();
        super.onDestroy();
    }
    private int getImage() {
        // Resolves the drawable named mode1 in this package by name; getIdentifier returns 0 when
        // no such resource exists.
        return getCtx().getResources().getIdentifier("mode1","drawable", getCtx().getPackageName());
    }
    private void showToast(String message) {
        // Long info toast with an icon, used for the first-use hint in stopMassage.
        Toasty.info(getCtx(),message, Toast.LENGTH_LONG,true).show();
    }
    //general use getters
    private Context getCtx(){
        // Returns the view context captured in initApp; it is null before that runs, which
        // startMassage and stopMassage check.
        return ctx;
    }
}
