/*
 * Handles Firebase Cloud Messaging for the app. Each new registration token subscribes the install
 * to two topics. A data message carrying the CONFIG_STATE key only marks the stored remote config
 * as stale in shared preferences; any other message is turned into a notification that opens
 * Dashboard, using the image style when an image URL is given.
 */
package com.calrotor.extremevibrator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Runs for every new token, so the topic subscriptions are renewed whenever the token
        // changes.
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        FirebaseMessaging.getInstance().subscribeToTopic("PUSH_RC");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendPushNotification(remoteMessage);
    }

    private void sendPushNotification(RemoteMessage remoteMessage) {

        // Only the presence of the key matters; its value is ignored and no notification is shown.
        if(remoteMessage.getData().containsKey("CONFIG_STATE"))
        {
           SharedPreferences sharedPreferences=getApplicationContext().getSharedPreferences("Extreme vibrator",MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPreferences.edit();
            // apply() writes the flag asynchronously, so a reader in the same process sees it at
            // once through the preferences object.
            editor.putBoolean("CONFIG_STALE",true);
            editor.apply();
        }
        else {
            try {
                Map<String, String> data = remoteMessage.getData();

                // Copies the payload into static Config fields that other code can read; missing
                // keys become null.
                Config.title = data.get("title");
                Config.content = data.get("content");
                Config.imageUrl = data.get("imageUrl");

                String title = Config.title;
                String message = Config.content;
                String imageUrl = Config.imageUrl;


                MyNotificationManager myNotificationManager = new MyNotificationManager(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), Dashboard.class);

                // an image URL of "null", or none, means a plain text notification
                if (imageUrl == null || imageUrl.equals("null")) {
                    myNotificationManager.showSmallNotification(title, message, intent);
                } else {
                    myNotificationManager.showBigNotification(title, message, imageUrl, intent);
                }
            } catch (Exception e) {
                // Any failure, including one during the image download, is logged and the message
                // is dropped.
                Log.e(TAG, "Push notification not shown", e);
            }
        }
    }
}
