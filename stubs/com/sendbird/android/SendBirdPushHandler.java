// Stand-in for SendBird's Android chat SDK v3 SendBirdPushHandler (com.sendbird.android.SendBirdPushHandler). The real
// SDK is served by no registry here; see SendBird.java. The app subclasses it; SendBirdPushHelper gives it the device's
// push token (onNewToken) and SendBird gives it the chat pushes for offline members (onMessageReceived).
package com.sendbird.android;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public abstract class SendBirdPushHandler {
    public void onNewToken(String token) { }

    public abstract void onMessageReceived(Context context, RemoteMessage remoteMessage);

    public abstract boolean isUniquePushToken();
}
