/*
 * Receives Firebase Cloud Messaging callbacks and forwards them over the default EventBus. New
 * tokens are saved in preferences and posted as TokenEvent; each incoming RemoteMessage is posted
 * as it arrives.
 */
package com.selremex.pay.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import util.PrefsUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static String getStoredToken() {
        // Reads the value storeToken wrote under the same FCM_TOKEN key.
        return PrefsUtil.getInstance().getString("FCM_TOKEN");
    }

    @Override
    public void onNewToken(String token) {
        // Saving before posting means subscribers to the event can already read the new token
        // through getStoredToken.
        storeToken(token);
        EventBus.getDefault().post(new TokenEvent(token));
    }

    @Override
    public void onMessageReceived(final RemoteMessage firebaseMessages) {
        EventBus.getDefault().post(firebaseMessages);
    }

    @Override
    public void onDeletedMessages() {
    }

    public static void storeToken(String token) {
        PrefsUtil.getInstance().put("FCM_TOKEN", token);
    }

    /**
     * Event carrying a refreshed token; subscribers tell it apart from RemoteMessage posts by
     * type.
     */
    public static class TokenEvent {
        public String token;

        public TokenEvent(String token) {
            this.token = token;
        }
    }
}
