/*
 * Feeds data messages and new tokens straight into MyFirebaseMessagingService, set up fresh before
 * each test after AppHost has created the providers. The tests then check the notifications that
 * reach NotificationManager and the preferences the service writes. push builds each message from
 * data pairs alone, so each test controls the title, content, image link or config flag. One test
 * launches Dashboard to show that a config message marks the remote values as stale, so the next
 * launch fetches them without waiting for the usual interval.
 */
package com.calrotor.extremevibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Native graphics lets the downloaded picture decode into the bitmap of the big notification.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends AppHost {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Keys and values alternate; an odd count makes the last key's value index run past the array
     * and throw.
     */
    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        return message.build();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Extreme vibrator", Context.MODE_PRIVATE);
    }

    @Test
    public void textPushShowsASmallNotificationOnTheDefaultChannel() {
        // The literal text "null" as imageUrl leads to the small text notification, not an image
        // download.
        service.onMessageReceived(push("title", "New modes", "content", "Try wild mode today", "imageUrl", "null"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Default", shown.get(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("Default"));
        assertEquals("New modes", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The small notification's id tells it apart from the big picture one.
        assertEquals(MyNotificationManager.ID_SMALL_NOTIFICATION, shadowOf(notifications).getActiveNotifications()[0].getId());
    }

    @Test
    public void imagePushShowsTheDownloadedPicture() throws Exception {
        HttpServer server = serveFile("/banner.png", "src/main/res/drawable/sub_successful.png");
        try {
            service.onMessageReceived(push("title", "Sale", "content", "Half price", "imageUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png"));
        } finally {
            // The server stops as soon as onMessageReceived returns, so the picture must already
            // be downloaded within that call.
            server.stop(0);
        }
        Notification shown = shadowOf(notifications).getNotification(MyNotificationManager.ID_BIG_NOTIFICATION);
        assertEquals("Default", shown.getChannelId());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void configPushMakesTheNextStartFetchAtOnce() {
        launch();
        FirebaseRemoteConfig.getInstance().setServerValue("purchaseMode", "3");
        // The second launch still sees the old purchaseMode, because the recent first fetch holds
        // back another one.
        launch();
        assertEquals("fetched at most every 12 hours", 1, new FirebaseRemoteConfigRepository().getPurchaseMode());

        // A config message shows no notification; it only sets CONFIG_STALE, so the next launch
        // fetches at once, reads 3 and clears the flag.
        service.onMessageReceived(push("CONFIG_STATE", "stale"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(preferences().getBoolean("CONFIG_STALE", false));
        launch();
        assertEquals(3, new FirebaseRemoteConfigRepository().getPurchaseMode());
        assertFalse(preferences().getBoolean("CONFIG_STALE", true));
    }

    @Test
    public void newTokenSubscribesToBothTopics() {
        service.onNewToken("token-1");
        // Topic operations are queued in the messaging library's preferences, so the test reads
        // that queue instead of waiting for a subscription to complete.
        String queue = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                .getString("topic_operation_queue", "");
        // The queue is passed as the failure message, so a failing run shows what was queued.
        assertTrue(queue, queue.contains("S!all") && queue.contains("S!PUSH_RC"));
    }
}
