// Stand-in for SendBird's Android chat SDK v3 SendBirdPushHelper (com.sendbird.android.SendBirdPushHelper). The real SDK
// is served by no registry here and gets the push token from Firebase Cloud Messaging, which no machine here reaches.
// This device's token is an opaque random string made once per client (see SendBird.init); registerPushHandler hands it
// to the handler's onNewToken, and unregisterPushHandler takes it (or every token, with unregisterAll) off the current user.
package com.sendbird.android;

public class SendBirdPushHelper {
    public interface OnPushRequestCompleteListener {
        void onComplete(boolean isActive, String token);

        void onError(SendBirdException e);
    }

    public interface OnPushTokenReceiveListener { void onReceived(String token, SendBirdException e); }

    public static void registerPushHandler(SendBirdPushHandler handler) {
        String token;
        synchronized (SendBird.LOCK) {
            SendBird.pushHandler = handler;
            token = SendBird.deviceToken();
        }
        SendBird.post(() -> handler.onNewToken(token));
    }

    public static void unregisterPushHandler(boolean unregisterAll, OnPushRequestCompleteListener listener) {
        String token;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            token = SendBird.deviceToken();
            error = SendBird.connectionRequired();
            if (error == null) {
                String userId = SendBird.currentUser.getUserId();
                if (unregisterAll) {
                    SendBird.pushTokens.remove(userId);
                } else if (SendBird.pushTokens.containsKey(userId)) {
                    SendBird.pushTokens.get(userId).remove(token);
                }
                SendBird.pushHandler = null;
            }
        }
        final SendBirdException e = error;
        SendBird.post(() -> {
            if (e != null) listener.onError(e); else listener.onComplete(false, token);
        });
    }

    public static void getPushToken(OnPushTokenReceiveListener listener) {
        String token;
        synchronized (SendBird.LOCK) {
            token = SendBird.deviceToken();
        }
        SendBird.post(() -> listener.onReceived(token, null));
    }
}
