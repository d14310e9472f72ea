/*
 * Exercises the VibeSync tab of Dashboard: creating and copying a username, connecting to a peer,
 * driving the peer's vibe_switch with the power button, reacting to the user's own switch, gating
 * sessions behind a purchase, and releasing listeners when the tab is left. Shared state lives in
 * the Firestore vibesync collection and in the "Extreme vibrator" preferences. In vibesync each
 * user is a document holding vibe_id and vibe_switch, and in the preferences the user_registered
 * entry names this device's user. Helpers seed that state before openVibeSync(), read documents
 * back by vibe_id with stored(), and click inside whichever dialog was shown last.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VibesyncTest extends AppHost {
    /**
     * Set by openVibeSync(); text() and touchPower() read views from it, so each test opens the
     * tab before using them.
     */
    private Dashboard dashboard;

    private void openVibeSync() {
        dashboard = launch().get();
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_vibesync);
        idle();
    }

    /**
     * Shape of a user document: the public name plus vibe_switch, which starts false and is the
     * flag a peer's power button turns on and off.
     */
    private static Map<String, Object> user(String id) {
        Map<String, Object> user = new HashMap<>();
        user.put("vibe_id", id);
        user.put("vibe_switch", false);
        return user;
    }

    /**
     * Seeds both halves of a registered user; commit() writes the preference synchronously, so the
     * activity launched afterwards already sees user_registered.
     */
    private static void register(String me) {
        FirebaseFirestore.getInstance().collection("vibesync").add(user(me));
        RuntimeEnvironment.getApplication().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
                .edit().putString("user_registered", me).commit();
    }

    /**
     * getResult() is read at once, so the query must already be complete; only the first match is
     * returned, and with no match next() throws NoSuchElementException.
     */
    private static QueryDocumentSnapshot stored(String id) {
        return FirebaseFirestore.getInstance().collection("vibesync").whereEqualTo("vibe_id", id).get()
                .getResult().iterator().next();
    }

    /**
     * An owned, acknowledged one-off session lets session_btn open the connect dialog directly,
     * where without it the purchase offer opens instead.
     */
    private static void ownOneOffSession() {
        BillingClient.addProduct("vibe_sync_oneoff_session", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.addOwnedPurchase("vibe_sync_oneoff_session", BillingClient.SkuType.INAPP);
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Returns only the most recently shown dialog, so each call has to come after the click that
     * opens the wanted one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Sends a single event at (0, 0) with matching down and event times; ACTION_DOWN and ACTION_UP
     * stand for pressing and releasing the power button.
     */
    private void touchPower(int action) {
        long now = SystemClock.uptimeMillis();
        dashboard.findViewById(R.id.power_on).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        idle();
    }

    @Test
    public void createUsernameRejectsEmptyAndTakenNames() {
        FirebaseFirestore.getInstance().collection("vibesync").add(user("taken"));
        openVibeSync();
        Dialog create = dialog();
        EditText name = create.findViewById(R.id.my_username);
        // With the field empty the check stops at the field's error text and nothing is stored.
        clickIn(create, R.id.create_username_button);
        assertEquals("Please enter your username", name.getError().toString());
        // "Taken" collides with the stored "taken", which shows the name is lower-cased before the
        // lookup.
        name.setText("Taken");
        clickIn(create, R.id.create_username_button);
        assertEquals("The username you chose has been taken already", ShadowToast.getTextOfLatestToast());
        name.setText("Night Owl");
        clickIn(create, R.id.create_username_button);
        assertEquals("Username created", ShadowToast.getTextOfLatestToast());
        // "Night Owl" is stored as "night_owl": lower-cased with the space turned into an
        // underscore, and the same form goes to Firestore and to user_registered.
        assertEquals("night_owl", text(R.id.connect_username));
        assertNotNull(stored("night_owl"));
        assertEquals("night_owl", dashboard.getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE)
                .getString("user_registered", null));
    }

    @Test
    public void usernameIsCopied() {
        register("me");
        openVibeSync();
        // Tapping the panel copies the registered name, as the first clipboard item, and confirms
        // it with a toast.
        dashboard.findViewById(R.id.username_panel).performClick();
        ClipboardManager clipboard = (ClipboardManager) dashboard.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Username copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectHoldToVibrateThePeerStopAndSendFeedback() {
        register("me");
        FirebaseFirestore.getInstance().collection("vibesync").add(user("friend"));
        ownOneOffSession();
        openVibeSync();
        dashboard.findViewById(R.id.session_btn).performClick();
        Dialog connect = dialog();
        ((EditText) connect.findViewById(R.id.peer_username)).setText("nobody");
        clickIn(connect, R.id.connect_button);
        assertEquals("Oops unable to start session, peer username not found", ShadowToast.getTextOfLatestToast());
        clickIn(connect, R.id.invite_button);
        // Inviting starts a share chooser rather than any Firestore change.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(dashboard).getNextStartedActivity().getAction());
        ((EditText) connect.findViewById(R.id.peer_username)).setText("friend");
        // A known peer starts the session: the button switches to stopping it and the peer's name
        // is shown.
        clickIn(connect, R.id.connect_button);
        assertEquals("Stop session", text(R.id.session_btn));
        assertEquals("You're connected with friend", text(R.id.connect_to));

        // Pressing sets the peer's vibe_switch to true and releasing sets it back to false, so the
        // peer vibrates only while the button is held.
        touchPower(MotionEvent.ACTION_DOWN);
        assertTrue(stored("friend").getBoolean("vibe_switch"));
        assertEquals("Stop massage", text(R.id.powerMassageTxt));
        touchPower(MotionEvent.ACTION_UP);
        assertEquals(false, stored("friend").getBoolean("vibe_switch"));

        // Stopping the session restores the button and opens the feedback dialog, which dialog()
        // then picks up as the latest.
        dashboard.findViewById(R.id.session_btn).performClick();
        assertEquals("Connect", text(R.id.session_btn));
        Dialog feedback = dialog();
        ((EditText) feedback.findViewById(R.id.feedback_txt)).setText("lovely");
        // The good button stores the text in the feedback collection with type true.
        clickIn(feedback, R.id.good_button);
        assertEquals("Feedback sent", ShadowToast.getTextOfLatestToast());
        QueryDocumentSnapshot sent = FirebaseFirestore.getInstance().collection("feedback")
                .whereEqualTo("feedback", "lovely").get().getResult().iterator().next();
        assertEquals(true, sent.getBoolean("type"));
    }

    @Test
    public void ownSwitchStartsAndStopsTheVibration() {
        register("me");
        openVibeSync();
        String me = stored("me").getId();
        Map<String, Object> on = new HashMap<>();
        on.put("vibe_switch", true);
        // A merge write changes only vibe_switch, which is why vibe_id is still "me" afterwards;
        // the tab reacts to its own document changing.
        FirebaseFirestore.getInstance().collection("vibesync").document(me).set(on, SetOptions.merge());
        idle();
        Vibrator vibrator = (Vibrator) dashboard.getSystemService(Context.VIBRATOR_SERVICE);
        // Only the first four pattern entries are compared; copyOf pads with zeros if the pattern
        // is shorter.
        assertArrayEquals(new long[]{0, 300, 0, 300}, Arrays.copyOf(shadowOf(vibrator).getPattern(), 4));
        assertEquals("Massage started", text(R.id.powerMassageTxt));
        assertEquals("me", stored("me").get("vibe_id"));

        on.put("vibe_switch", false);
        FirebaseFirestore.getInstance().collection("vibesync").document(me).set(on, SetOptions.merge());
        idle();
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals("Massage off", text(R.id.powerMassageTxt));
    }

    @Test
    public void leavingTheTabReleasesItsScreenOffReceiverAndSwitchListener() {
        register("me");
        openVibeSync();
        // Leave, return and leave again, so two visits each had the chance to leave a receiver or
        // listener behind.
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_home);
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_vibesync);
        dashboard.mBottomNavigationView.setSelectedItemId(R.id.navigation_home);
        idle();
        long screenOffReceivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)).count();
        // Exactly one ACTION_SCREEN_OFF receiver stays registered; a higher count would mean a
        // visit's receiver outlived its tab.
        assertEquals(1, screenOffReceivers);
        Map<String, Object> on = new HashMap<>();
        on.put("vibe_switch", true);
        FirebaseFirestore.getInstance().collection("vibesync").document(stored("me").getId()).set(on, SetOptions.merge());
        idle();
        // A null pattern means vibrate was never called after the switch turned on, so the tab's
        // listener on the user's document was removed when the tab was left.
        assertNull(shadowOf((Vibrator) dashboard.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void oneOffPurchaseLetsASessionStart() {
        register("me");
        // Only the global unlock is offered and nothing is owned, so session_btn opens the
        // purchase offer instead of the connect dialog.
        BillingClient.addProduct("global_unlock_purchase", BillingClient.SkuType.INAPP, "$9.99");
        openVibeSync();
        dashboard.findViewById(R.id.session_btn).performClick();
        Dialog offer = dialog();
        assertEquals("Get started with vibe sync", ((TextView) offer.findViewById(R.id.label_post_header)).getText().toString());
        BillingClient.completeNextPurchase();
        clickIn(offer, R.id.purchase_button);
        assertEquals("Full experience unlocked. Enjoy", ShadowToast.getTextOfLatestToast());
        dashboard.findViewById(R.id.session_btn).performClick();
        // After the purchase the same button opens the connect dialog, recognised by its
        // peer_username field.
        assertNotNull(dialog().findViewById(R.id.peer_username));
    }

    @Test
    public void subscriptionGateShowsTheGetStartedDialog() {
        // With the subscription flag on, the gate shows a different header and a visible
        // free-trial label.
        serverConfig("vibe_sync_subscription_enabled", "true");
        register("me");
        openVibeSync();
        dashboard.findViewById(R.id.session_btn).performClick();
        assertEquals("Vibe sync with your partner",
                ((TextView) dialog().findViewById(R.id.label_post_header)).getText().toString());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.free_trial_label).getVisibility());
    }
}
