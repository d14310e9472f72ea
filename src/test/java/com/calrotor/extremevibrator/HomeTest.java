/*
 * Drives the home screen of Dashboard end to end: it taps modes, power, tracks and presets, then
 * reads back the vibrator, media players, toasts, dialogs, preferences and started activities.
 * Each test sets billing products, owned purchases and remote config values before calling start,
 * since the screen reads them when it launches; some tests call start again to see what a later
 * launch finds. Media players are recorded in creation order by the listener set in tracks, so
 * players.get(0) is the first track started in a test. Vibration patterns are compared only on
 * their leading entries.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.hsalf.smileyrating.SmileyRating;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jonathanfinerty.once.Amount;
import jonathanfinerty.once.Once;

/**
 * Native graphics makes views render real pixels into bitmaps, which centreColour reads, and lets
 * downloaded images decode into drawables.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppHost {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    /**
     * Filled by the create listener, in the order the screen creates players.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Dashboard dashboard;

    @Before
    public void tracks() {
        // Every media source reports a 2000 ms duration and no preparation delay, so tracks can
        // prepare and play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Each call launches a fresh Dashboard, replacing the one earlier helpers look up views in.
     */
    private void start() {
        dashboard = launch().get();
    }

    private View view(int id) {
        return dashboard.findViewById(id);
    }

    /**
     * Idles after the click so toasts, dialogs and vibrations posted to the main looper happen
     * before the test checks them.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Copies the first length entries of the latest pattern; a shorter pattern is padded with
     * zeros, and no pattern at all throws.
     */
    private static long[] patternStart(int length) {
        return Arrays.copyOf(vibrator().getPattern(), length);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Four in-app products with prices; the first one's price shows up on the purchase button in
     * the locked-mode dialog.
     */
    private static void offerGlobalProducts() {
        BillingClient.addProduct("global_unlock_purchase", INAPP, "$9.99");
        BillingClient.addProduct("offer1", INAPP, "$1.99");
        BillingClient.addProduct("offer2", INAPP, "$3.99");
        BillingClient.addProduct("offer3", INAPP, "$5.99");
    }

    @Test
    public void powerButtonPlaysModeOneThenStopsWithTheTip() {
        start();
        click(R.id.power_on);
        // Mode one is the default; the leading 0 is the off time before the first beat, and the 0
        // between two 300 ms beats is the zero-length rest RumblePattern.add inserts between
        // consecutive beats.
        assertArrayEquals(new long[]{0, 300, 0, 300}, patternStart(4));
        assertEquals("Stop massage", ((TextView) view(R.id.powerMassageTxt)).getText().toString());

        click(R.id.power_on);
        assertTrue(vibrator().isCancelled());
        assertEquals("Start massage", ((TextView) view(R.id.powerMassageTxt)).getText().toString());
        // The tip toast comes with the first stop; the toast reset and the next start and stop
        // below show it does not come again.
        assertEquals("Great job! Next, try out insane mode", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.power_on);
        click(R.id.power_on);
        assertNull("the tip shows only once", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeTapTicksAndTheNextStartPlaysThatMode() {
        start();
        click(R.id.mode_2);
        // A mode tap gives a 100 ms single vibration as feedback.
        assertEquals(100, vibrator().getMilliseconds());
        click(R.id.power_on);
        // Two 50 ms beats with 50 ms rests, then the start of a 200 ms beat.
        assertArrayEquals(new long[]{0, 50, 50, 50, 50, 200}, patternStart(6));
    }

    @Test
    public void lockedModeOpensThePurchaseDialogAndKeepsThePattern() {
        offerGlobalProducts();
        start();
        // Mode 3 is locked with no owned purchase: the tap still vibrates, but the purchase dialog
        // opens instead of a mode change.
        click(R.id.mode_3);
        assertEquals(100, vibrator().getMilliseconds());
        assertTrue(dialog().isShowing());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.mainOfferPanel).getVisibility());
        assertEquals("Unlock for $9.99", ((Button) dialog().findViewById(R.id.purchase_button)).getText().toString());
        dialog().dismiss();
        click(R.id.power_on);
        // The pattern is still mode one's, so the locked mode was not selected.
        assertArrayEquals(new long[]{0, 300, 0, 300}, patternStart(4));
    }

    @Test
    public void ownedOfferUnlocksThePremiumModes() {
        offerGlobalProducts();
        // Owning any one of the offers unlocks the premium modes, so no dialog is shown at all.
        BillingClient.addOwnedPurchase("offer1", INAPP);
        start();
        click(R.id.mode_5);
        assertNull(dialog());
        click(R.id.power_on);
        assertArrayEquals(new long[]{0, 300, 100, 300}, patternStart(4));
    }

    @Test
    public void purchaseIsAcknowledgedAndUnlocksModesStoreTabAndAds() {
        offerGlobalProducts();
        // ad_switch 2 shows the ads panel before the purchase, so the second launch below can show
        // the purchase hid it.
        serverConfig("ad_switch", "2");
        start();
        assertEquals(View.VISIBLE, view(R.id.ads_panel).getVisibility());
        click(R.id.mode_3);
        // Queued before the button tap, so the purchase flow it starts succeeds.
        BillingClient.completeNextPurchase();
        dialog().findViewById(R.id.purchase_button).performClick();
        idle();
        assertEquals("Full experience unlocked. Enjoy", ShadowToast.getTextOfLatestToast());
        // Queries owned in-app purchases back from billing to see that the app acknowledged the
        // new one.
        assertTrue(BillingClient.newBuilder(dashboard).build().queryPurchases(INAPP).getPurchasesList().get(0).isAcknowledged());
        click(R.id.mode_3);
        assertFalse(dialog().isShowing());
        click(R.id.power_on);
        assertArrayEquals(new long[]{0, 800, 100, 400}, patternStart(4));

        // A second launch reads the stored purchase, which drops the store tab and hides the ads.
        start();
        assertNull(dashboard.mBottomNavigationView.getMenu().findItem(R.id.navigation_store));
        assertEquals(View.GONE, view(R.id.ads_panel).getVisibility());
    }

    @Test
    public void alreadyOwnedProductUnlocks() {
        offerGlobalProducts();
        start();
        // Added after launch, so the app learns of the purchase only through the purchase button,
        // without a new purchase being completed.
        BillingClient.addOwnedPurchase("global_unlock_purchase", INAPP);
        click(R.id.mode_8);
        dialog().findViewById(R.id.purchase_button).performClick();
        idle();
        click(R.id.mode_8);
        assertFalse(dialog().isShowing());
        click(R.id.power_on);
        assertArrayEquals(new long[]{0, 200, 100, 600}, patternStart(4));
    }

    @Test
    public void cancelledPurchaseShowsToastAndLastChanceDialog() {
        // purchaseMode 2 with subscriptions enabled shows the alternative offer panel, each offer
        // with its own price.
        serverConfig("subscription_enabled", "true", "purchaseMode", "2");
        offerGlobalProducts();
        start();
        click(R.id.mode_5);
        Dialog offers = dialog();
        assertEquals(View.VISIBLE, offers.findViewById(R.id.altOfferPanel).getVisibility());
        assertEquals("$1.99", ((TextView) offers.findViewById(R.id.offerPrice1)).getText().toString());
        // No purchase is queued, so this one does not complete: a toast shows and a second dialog
        // replaces the offers.
        offers.findViewById(R.id.altOffer1).performClick();
        idle();
        assertEquals("Amazing premium features are waiting for you to try out", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog() != offers && dialog().isShowing());
        assertEquals("Try everything free for 3 days",
                ((TextView) dialog().findViewById(R.id.label_post_header)).getText().toString());
    }

    @Test
    public void subscriptionDialogsLeadToASubscription() {
        // With in-app purchases turned off and subscriptions on, the screen sells three
        // subscription products, and showSubscriptionDialog opens a dialog at launch.
        serverConfig("inapp_purchase_status", "false", "subscription_enabled", "true", "showSubscriptionDialog", "true");
        BillingClient.addProduct("vibe_sub_2", BillingClient.SkuType.SUBS, "$1.99");
        BillingClient.addProduct("vibe_sub", BillingClient.SkuType.SUBS, "$4.99");
        BillingClient.addProduct("vibe_sub_3", BillingClient.SkuType.SUBS, "$29.99");
        start();
        assertEquals(View.VISIBLE, view(R.id.upsell_panel).getVisibility());
        assertEquals("Unlock every mode,\nall music and presets", ((TextView) view(R.id.upsell_text)).getText().toString());
        assertTrue("the session dialog opens at launch", dialog().isShowing());
        assertEquals("All modes, music and presets.\nCancel anytime.",
                ((TextView) dialog().findViewById(R.id.label_post)).getText().toString());
        dialog().dismiss();

        click(R.id.mode_4);
        Dialog subscribe = dialog();
        // Closing the subscription dialog opens a different last-chance dialog, whose purchase
        // button completes the queued subscription.
        subscribe.findViewById(R.id.close_button).performClick();
        Dialog lastChance = dialog();
        assertTrue(lastChance != subscribe && lastChance.isShowing());
        BillingClient.completeNextPurchase();
        lastChance.findViewById(R.id.purchase_button).performClick();
        idle();
        // The subscription hides the upsell panel, and the mode that opened the dialog no longer
        // shows it.
        assertEquals(View.GONE, view(R.id.upsell_panel).getVisibility());
        click(R.id.mode_4);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void subscriptionDialogVariantAOpensOnLockedModes() {
        // Variant a makes locked modes open a free-trial subscription dialog.
        serverConfig("inapp_purchase_status", "false", "subscription_enabled", "true", "subscription_ui_variant", "a");
        start();
        click(R.id.mode_5);
        assertTrue(dialog().isShowing());
        assertEquals("Start free trial", ((Button) dialog().findViewById(R.id.purchase_button)).getText().toString());
    }

    @Test
    public void simpleModeSellsWildAndInsaneModes() {
        // Simple mode hides the music panel and sells modes 4 and 3 one at a time as insane and
        // wild mode.
        serverConfig("simple_mode_enabled", "true");
        offerGlobalProducts();
        BillingClient.addProduct("wild_mode_unlocked", INAPP, "$2.99");
        BillingClient.addProduct("insane_mode_unlocked", INAPP, "$2.99");
        start();
        assertEquals(View.GONE, view(R.id.music_panel).getVisibility());
        click(R.id.mode_4);
        assertEquals("Insane mode", ((TextView) dialog().findViewById(R.id.label_post_header)).getText().toString());
        // The insane mode dialog carries a step view.
        assertNotNull(dialog().findViewById(R.id.step_view));
        dialog().dismiss();
        click(R.id.mode_3);
        assertEquals("Wild mode", ((TextView) dialog().findViewById(R.id.label_post_header)).getText().toString());
        BillingClient.completeNextPurchase();
        dialog().findViewById(R.id.purchase_button).performClick();
        idle();
        assertEquals("Wild mode unlocked. Enjoy", ShadowToast.getTextOfLatestToast());
        // The massage is started first and mode 3 chosen while it runs, so the latest pattern is
        // mode 3's timings, unlocked by the wild mode purchase.
        click(R.id.power_on);
        click(R.id.mode_3);
        assertArrayEquals(new long[]{0, 800, 100, 400}, patternStart(4));
    }

    @Test
    public void progressDialogClosesOnceOwnedPurchasesAreKnown() {
        // The progress dialog opens at launch and is already closed once idle lets the
        // owned-purchase query finish, so exactly one dialog was shown.
        serverConfig("show_progress_dialog_on_launch", "true");
        offerGlobalProducts();
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rateUsDialogOpensTheStoreAndUnlocks() {
        // With rate_switch on, a locked mode offers a rate dialog; its button starts a view intent
        // and stores rateDone, which unlocks mode 3, as the pattern check shows.
        serverConfig("inapp_purchase_status", "false", "rate_switch", "true");
        start();
        click(R.id.mode_3);
        dialog().findViewById(R.id.rate_button).performClick();
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(dashboard.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE).contains("rateDone"));
        click(R.id.power_on);
        click(R.id.mode_3);
        assertArrayEquals(new long[]{0, 800, 100, 400}, patternStart(4));
    }

    @Test
    public void modeChangesCountTowardTheReviewInEveryBranch() {
        serverConfig("inapp_purchase_status", "false", "rate_switch", "true");
        // A stored rateDone of 0 takes the other branch of the mode-tap handling, which must still
        // count the mode change.
        RuntimeEnvironment.getApplication().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
                .edit().putInt("rateDone", 0).commit();
        start();
        click(R.id.mode_6);
        // Once records the trigger exactly once for one tap of mode 6.
        assertTrue(Once.beenDone("modeChangeTrigger", Amount.exactly(1)));
    }

    @Test
    public void tracksPlayUntilStoppedAndSeveralAtOnce() {
        serverConfig("inapp_purchase_status", "false");
        start();
        click(R.id.music1);
        click(R.id.music2);
        assertEquals(2, players.size());
        // The first track loops and keeps playing while the second starts, and the first time two
        // play at once a toast explains it.
        assertTrue(players.get(0).isPlaying() && players.get(0).isLooping() && players.get(1).isPlaying());
        assertEquals("You can play more than one sound", ShadowToast.getTextOfLatestToast());
        // Tapping a playing track stops only that track.
        click(R.id.music1);
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void presetPlaysPatternAndTrackAndTheNextPresetStopsIt() {
        serverConfig("inapp_purchase_status", "false");
        start();
        click(R.id.preset1);
        // The preset starts a vibration pattern and one track.
        assertArrayEquals(new long[]{0, 50, 50, 50}, patternStart(4));
        assertTrue(players.get(0).isPlaying());
        click(R.id.preset2);
        // The second preset stops the first preset's track, starts its own and replaces the
        // pattern.
        assertFalse(players.get(0).isPlaying());
        assertTrue(players.get(1).isPlaying());
        assertArrayEquals(new long[]{0, 800, 100, 400}, patternStart(4));
    }

    @Test
    public void presetStartedOverItsPlayingTrackStopsThatTrackToo() {
        serverConfig("inapp_purchase_status", "false");
        start();
        click(R.id.music1);
        // The preset starts over a track already playing; tapping the preset again stops every
        // player, including the track that was playing first.
        click(R.id.preset1);
        click(R.id.preset1);
        for (MediaPlayer player : players) assertFalse(player.isPlaying());
    }

    @Test
    public void screenOffKeepsTheMassageGoing() {
        start();
        // With no massage running, a screen-off broadcast starts no vibration.
        dashboard.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(vibrator().getPattern());
        click(R.id.power_on);
        ((Vibrator) dashboard.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        dashboard.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(vibrator().isVibrating());
    }

    @Test
    public void adLoadCounterWrapsAtTheRemoteCount() {
        start();
        assertEquals(View.GONE, view(R.id.ads_panel).getVisibility());
        // Six mode-one taps bring the stored counter back to 0 and the seventh leaves 1, so with
        // this config it wraps every six taps.
        for (int tap = 1; tap <= 6; tap++) click(R.id.mode_1);
        assertEquals(0, dashboard.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE).getInt("mAdLoadCount", -1));
        click(R.id.mode_1);
        assertEquals(1, dashboard.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE).getInt("mAdLoadCount", -1));
    }

    @Test
    public void openingTheAppShowsBothRatingDialogs() {
        // The session rating dialog waits for two launches; the custom dialog also opens on
        // launch.
        serverConfig("default_rating_enabled", "true", "rating_threshold", "2", "custom_rating_dialog_enabled", "true");
        start();
        assertFalse("the session dialog waits for the second session",
                ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof RatingDialog));
        start();
        RatingDialog session = (RatingDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof RatingDialog).findFirst().get();
        assertTrue(session.isShowing());
        ViewGroup form = (ViewGroup) session.findViewById(android.R.id.content);
        // The library dialog's views are found by type, walking the content tree with find.
        RatingBar stars = find(form, RatingBar.class);
        stars.setRating(1);
        find(form, EditText.class).setText("too strong");
        // A one-star rating with text goes to feedback and ends in a thank-you toast rather than a
        // store intent.
        find(form, Button.class).performClick();
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());

        Dialog custom = dialog();
        assertEquals(View.VISIBLE, custom.findViewById(R.id.variant_a).getVisibility());
        ((RatingBar) custom.findViewById(R.id.rating_bar)).setRating(5);
        custom.findViewById(R.id.rating_submit_btn).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void fiveStarsShowTheTopFace() {
        serverConfig("custom_rating_dialog_enabled", "true");
        start();
        // findViewById on the dialog returns the declared type through generics, so no cast is
        // needed.
        RatingBar stars = dialog().findViewById(R.id.rating_bar);
        View face = dialog().findViewById(R.id.smiley_view);
        stars.setRating(4);
        int amazing = centreColour(face);
        stars.setRating(5);
        // Ratings 4 and 5 give the same colour at the sampled point, and 0 gives another.
        assertEquals(amazing, centreColour(face));
        stars.setRating(0);
        assertNotEquals(amazing, centreColour(face));
    }

    /**
     * Measures and lays the view out at exactly 100 by 100 pixels so its drawing does not depend
     * on a parent, renders it into a bitmap and reads one pixel in the upper middle; if the view
     * draws with SmileyFaceDrawer, that point lies on the disc, above the eyes at about y 38.
     */
    private static int centreColour(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 20);
    }

    @Test
    public void smileyVariantOpensTheStoreOnlyForHighRatings() {
        // Rating variant 2 shows the smiley form, which opens the store only for a high rating: 2
        // starts nothing and 4 starts a view intent.
        serverConfig("custom_rating_dialog_enabled", "true", "rating_variants", "2");
        start();
        Dialog custom = dialog();
        assertEquals(View.VISIBLE, custom.findViewById(R.id.variant_b).getVisibility());
        ((SmileyRating) custom.findViewById(R.id.smile_rating)).setRating(2, true);
        custom.findViewById(R.id.rating_submit_btn_2).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        ((SmileyRating) custom.findViewById(R.id.smile_rating)).setRating(4, true);
        custom.findViewById(R.id.rating_submit_btn_2).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    @Test
    public void thirdVariantShowsTheLibraryRatingDialog() {
        // Rating variant 3 shows the library's dialog, read by widget type.
        serverConfig("custom_rating_dialog_enabled", "true", "rating_variants", "3");
        start();
        ViewGroup content = (ViewGroup) dialog().findViewById(android.R.id.content);
        assertEquals("Enjoying the app?", find(content, TextView.class).getText().toString());
        find(content, Button.class).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    /**
     * Depth-first in child order: returns the first view of the type, searching inside a child
     * group before moving on to its next sibling, or null when there is none.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void customAdShowsTheRemoteImageAndOpensItsLink() throws Exception {
        // The server binds to a free port chosen by the system, so the config URLs are built from
        // its actual address.
        HttpServer server = serveFile("/ad.png", "src/main/res/drawable/energy.png");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            serverConfig("ad_switch", "2", "custom_ads_image_url", base + "/ad.png", "custom_ads_url", base + "/offer");
            start();
            ImageView ad = (ImageView) view(R.id.custom_image);
            assertEquals(View.VISIBLE, ad.getVisibility());
            // The image loads off the main thread: it polls at most 200 times, 50 ms apart, about
            // 10 seconds in all, and idles each time so a result posted to the main looper reaches
            // the view.
            for (int wait = 0; wait < 200 && ad.getDrawable() == null; wait++) {
                Thread.sleep(50);
                idle();
            }
            assertNotNull(ad.getDrawable());
            ad.performClick();
            assertEquals(base + "/offer", shadowOf(dashboard).getNextStartedActivity().getDataString());
        } finally {
            server.stop(0);
        }
    }
}
