// Stand-in for SendBird's Android chat SDK v3 BaseChannel (com.sendbird.android.BaseChannel). The real SDK is served by
// no registry here and needs SendBird's chat servers; see SendBird.java for the in-memory model. A channel object is one
// user's view of a channel kept in memory (Record): sending, deleting and querying act as that user.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts for one user on a channel held in an in-memory Record shared under SendBird.LOCK, instead
 * of on SendBird's servers; each call checks state under the lock, then posts its handler to the
 * main looper.
 */
public abstract class BaseChannel {
    public interface GetMessagesHandler { void onResult(List<BaseMessage> messages, SendBirdException e); }

    public interface SendUserMessageHandler { void onSent(UserMessage message, SendBirdException e); }

    public interface DeleteMessageHandler { void onResult(SendBirdException e); }

    /** A channel as the server keeps it. Guarded by SendBird.LOCK. */
    static final class Record {
        final String url;
        final String name;
        final boolean isPublic;
        final boolean isDistinct;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> operators = new LinkedHashSet<>();
        final List<BaseMessage> messages = new ArrayList<>(); // ascending message ids
        final Map<String, Long> lastReadMessageId = new HashMap<>();

        Record(String url, String name, boolean isPublic, boolean isDistinct) {
            this.url = url;
            this.name = name;
            this.isPublic = isPublic;
            this.isDistinct = isDistinct;
        }
    }

    final Record record;
    final String userId;

    BaseChannel(Record record, String userId) {
        this.record = record;
        this.userId = userId;
    }

    public String getUrl() {
        return record.url;
    }

    public String getName() {
        return record.name;
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }

    /**
     * Returns void, whereas the SDK returns the pending message at once; here the message exists
     * only once it has been stored under the lock.
     */
    public void sendUserMessage(String message, SendUserMessageHandler handler) {
        UserMessage sent = null;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null && !record.members.contains(userId)) {
                error = new SendBirdException("The user is not a member of the channel.", SendBirdException.ERR_NOT_A_MEMBER);
            }
            if (error == null) {
                sent = new UserMessage(++SendBird.lastMessageId, record.url, message, SendBird.users.get(userId),
                        System.currentTimeMillis());
                record.messages.add(sent);
            }
        }
        final UserMessage m = sent;
        final SendBirdException e = error;
        if (handler != null) SendBird.post(() -> handler.onSent(m, e));
        if (m != null) SendBird.messagePosted(record, m);
    }

    public void deleteMessage(BaseMessage message, DeleteMessageHandler handler) {
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            BaseMessage stored = null;
            for (BaseMessage m : record.messages) {
                if (m.getMessageId() == message.getMessageId()) stored = m;
            }
            if (error == null && stored == null) {
                error = new SendBirdException("The message was not found.", SendBirdException.ERR_NOT_FOUND);
            } else if (error == null && !stored.getSender().getUserId().equals(userId)) {
                error = new SendBirdException("Only the sender may delete the message.", SendBirdException.ERR_NOT_AUTHORIZED);
            } else if (error == null) {
                record.messages.remove(stored);
            }
        }
        final SendBirdException e = error;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
        if (e == null) SendBird.messageDeleted(record, message.getMessageId());
    }

    /** The messages after messageId (ascending ids, at most nextResultSize), newest first when params.reverse. */
    public void getMessagesByMessageId(long messageId, MessageListParams params, GetMessagesHandler handler) {
        // Unlike the SDK, no previous-result size or inclusive setting applies: only messages
        // after messageId are returned, up to nextResultSize.
        List<BaseMessage> result = null;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null) {
                result = new ArrayList<>();
                for (BaseMessage m : record.messages) {
                    if (m.getMessageId() > messageId && result.size() < params.getNextResultSize()) result.add(m);
                }
                if (params.getReverse()) Collections.reverse(result);
            }
        }
        final List<BaseMessage> r = result;
        final SendBirdException e = error;
        SendBird.post(() -> handler.onResult(r, e));
    }
}
