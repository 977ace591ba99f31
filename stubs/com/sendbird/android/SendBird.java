// Stand-in for SendBird's Android chat SDK v3 entry point (com.sendbird.android.SendBird). The real SDK is served by no
// registry here and talks to SendBird's chat servers, which no machine here has. This replacement keeps users, group
// channels and messages in memory for the process (the "server" state below) and does the work from its input. Only the
// members the app calls are here. Callbacks are delivered on the main looper, as the real SDK does.
//
// Sessions: connect(userId) makes that user the current user and puts it online; connecting another user (a test acting
// as a caregiver) keeps the earlier users online too, until disconnect() takes every user offline. A channel object and a
// channel handler act for the user that was current when they were fetched / added, so a test can connect as a caregiver,
// fetch its own channel object, join and post, while the app's objects keep acting for the patient.
// Messages posted by another member reach every handler of an online member (onMessageReceived), and a push
// (SendBirdPushHandler.onMessageReceived, data key "sendbird") reaches each offline member whose push token this device
// registered. init() starts a fresh client, as a new app process would: handlers, sessions and push handler are cleared;
// users, channels and messages stay.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBird {
    public enum ConnectionState { CONNECTING, OPEN, CLOSED }

    public enum PushTokenRegistrationStatus { SUCCESS, PENDING, ERROR }

    public interface ConnectHandler { void onConnected(User user, SendBirdException e); }

    public interface DisconnectHandler { void onDisconnected(); }

    public interface MarkAsReadHandler { void onResult(SendBirdException e); }

    public interface RegisterPushTokenWithStatusHandler {
        void onRegistered(PushTokenRegistrationStatus status, SendBirdException e);
    }

    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageDeleted(BaseChannel channel, long msgId) { }
    }

    // ---- in-memory state, guarded by LOCK ----
    static final Object LOCK = new Object();
    // client side (reset by init)
    static String appId;
    static Context appContext;
    static User currentUser;
    static final Set<String> online = new HashSet<>();
    static final Map<String, Object[]> channelHandlers = new LinkedHashMap<>(); // id -> {ChannelHandler, owner userId}
    static String pendingPushToken;
    static SendBirdPushHandler pushHandler;
    static String deviceToken;
    // server side (kept for the process)
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Set<String>> pushTokens = new HashMap<>();
    static final Map<String, BaseChannel.Record> channels = new LinkedHashMap<>();
    static final Map<String, GroupChannel> channelObjects = new HashMap<>();
    static final Map<Long, Set<String>> deliveredTo = new HashMap<>();
    static long lastMessageId = 0;
    static long lastChannelNumber = 0;

    private static Handler mainHandler;

    public static boolean init(String appId, Context context) {
        synchronized (LOCK) {
            SendBird.appId = appId;
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            currentUser = null;
            online.clear();
            channelHandlers.clear();
            pendingPushToken = null;
            pushHandler = null;
            deviceToken = null;
        }
        return true;
    }

    public static void connect(String userId, ConnectHandler handler) {
        User user = null;
        SendBirdException error = null;
        synchronized (LOCK) {
            if (appId == null) {
                error = new SendBirdException("SendBird instance is not initialized.", SendBirdException.ERR_INVALID_INITIALIZATION);
            } else {
                user = users.computeIfAbsent(userId, User::new);
                currentUser = user;
                online.add(userId);
                if (pendingPushToken != null) {
                    pushTokens.computeIfAbsent(userId, k -> new HashSet<>()).add(pendingPushToken);
                    pendingPushToken = null;
                }
            }
        }
        final User u = user;
        final SendBirdException e = error;
        if (handler != null) post(() -> handler.onConnected(u, e));
    }

    public static void disconnect(DisconnectHandler handler) {
        synchronized (LOCK) {
            currentUser = null;
            online.clear();
        }
        if (handler != null) post(handler::onDisconnected);
    }

    public static ConnectionState getConnectionState() {
        synchronized (LOCK) {
            return currentUser != null ? ConnectionState.OPEN : ConnectionState.CLOSED;
        }
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        synchronized (LOCK) {
            channelHandlers.put(identifier, new Object[]{handler, currentUser != null ? currentUser.getUserId() : null});
        }
    }

    public static ChannelHandler removeChannelHandler(String identifier) {
        synchronized (LOCK) {
            Object[] removed = channelHandlers.remove(identifier);
            return removed != null ? (ChannelHandler) removed[0] : null;
        }
    }

    public static void registerPushTokenForCurrentUser(String token, RegisterPushTokenWithStatusHandler handler) {
        PushTokenRegistrationStatus status;
        synchronized (LOCK) {
            if (currentUser == null) {
                // Registered for the user on the next connect.
                pendingPushToken = token;
                status = PushTokenRegistrationStatus.PENDING;
            } else {
                pushTokens.computeIfAbsent(currentUser.getUserId(), k -> new HashSet<>()).add(token);
                status = PushTokenRegistrationStatus.SUCCESS;
            }
        }
        if (handler != null) post(() -> handler.onRegistered(status, null));
    }

    /** Records that the push in data (key "sendbird", as delivered to the push handler) reached its recipient. */
    public static void markAsDelivered(Map<String, String> data) {
        try {
            JSONObject payload = new JSONObject(data.get("sendbird"));
            long messageId = payload.getLong("message_id");
            String recipient = payload.getJSONObject("recipient").getString("id");
            synchronized (LOCK) {
                deliveredTo.computeIfAbsent(messageId, k -> new HashSet<>()).add(recipient);
            }
        } catch (JSONException | NullPointerException ignored) {
            // Not a chat push: nothing to acknowledge.
        }
    }

    // ---- helpers for the other stand-in classes ----

    static void post(Runnable r) {
        synchronized (LOCK) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    /** Called with LOCK held. */
    static SendBirdException connectionRequired() {
        return currentUser == null
                ? new SendBirdException("Connection must be made before you call this.", SendBirdException.ERR_CONNECTION_REQUIRED)
                : null;
    }

    /** Called with LOCK held: the channel object for user, made once per (channel, user). */
    static GroupChannel channelFor(BaseChannel.Record record, String userId) {
        return channelObjects.computeIfAbsent(record.url + '\n' + userId, k -> new GroupChannel(record, userId));
    }

    /** Tells handlers of online members (except the sender) and pushes to offline members with this device's token. */
    static void messagePosted(BaseChannel.Record record, BaseMessage message) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (LOCK) {
            String senderId = message.getSender().getUserId();
            for (Object[] registration : channelHandlers.values()) {
                ChannelHandler handler = (ChannelHandler) registration[0];
                String owner = handlerOwner(registration);
                if (owner != null && !owner.equals(senderId) && online.contains(owner) && record.members.contains(owner)) {
                    GroupChannel channel = channelFor(record, owner);
                    calls.add(() -> handler.onMessageReceived(channel, message));
                }
            }
            SendBirdPushHandler push = pushHandler;
            for (String member : record.members) {
                Set<String> tokens = pushTokens.get(member);
                if (push != null && !member.equals(senderId) && !online.contains(member)
                        && tokens != null && tokens.contains(deviceToken)) {
                    RemoteMessage remoteMessage = pushMessage(record, message, member);
                    Context context = appContext;
                    calls.add(() -> push.onMessageReceived(context, remoteMessage));
                }
            }
        }
        for (Runnable call : calls) post(call);
    }

    /** Tells handlers of online members, the deleting user's included, that msgId was deleted. */
    static void messageDeleted(BaseChannel.Record record, long msgId) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (LOCK) {
            for (Object[] registration : channelHandlers.values()) {
                ChannelHandler handler = (ChannelHandler) registration[0];
                String owner = handlerOwner(registration);
                if (owner != null && online.contains(owner) && record.members.contains(owner)) {
                    GroupChannel channel = channelFor(record, owner);
                    calls.add(() -> handler.onMessageDeleted(channel, msgId));
                }
            }
        }
        for (Runnable call : calls) post(call);
    }

    /** Called with LOCK held: a handler added while nobody was connected acts for the current user. */
    private static String handlerOwner(Object[] registration) {
        if (registration[1] != null) return (String) registration[1];
        return currentUser != null ? currentUser.getUserId() : null;
    }

    /** Called with LOCK held. */
    static String deviceToken() {
        if (deviceToken == null) deviceToken = "stand-in-fcm-" + UUID.randomUUID();
        return deviceToken;
    }

    private static RemoteMessage pushMessage(BaseChannel.Record record, BaseMessage message, String recipient) {
        try {
            JSONObject payload = new JSONObject()
                    .put("message", message.getMessage())
                    .put("message_id", message.getMessageId())
                    .put("created_at", message.getCreatedAt())
                    .put("channel", new JSONObject().put("channel_url", record.url).put("name", record.name))
                    .put("sender", new JSONObject().put("id", message.getSender().getUserId()))
                    .put("recipient", new JSONObject().put("id", recipient));
            return new RemoteMessage.Builder(deviceToken).addData("sendbird", payload.toString()).build();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
