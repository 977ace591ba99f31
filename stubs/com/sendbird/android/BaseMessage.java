// Stand-in for SendBird's Android chat SDK v3 BaseMessage (com.sendbird.android.BaseMessage). The real SDK is served by
// no registry here; see SendBird.java. A message as stored in memory: id (increasing over the process), channel, text,
// sender and creation time in epoch milliseconds.
package com.sendbird.android;

public abstract class BaseMessage {
    private final long messageId;
    private final String channelUrl;
    private final String message;
    private final User sender;
    private final long createdAt;

    BaseMessage(long messageId, String channelUrl, String message, User sender, long createdAt) {
        this.messageId = messageId;
        this.channelUrl = channelUrl;
        this.message = message;
        this.sender = sender;
        this.createdAt = createdAt;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public String getMessage() {
        return message;
    }

    public User getSender() {
        return sender;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /** Custom data attached to the message; the app attaches none, so it is empty. */
    public String getData() {
        return "";
    }
}
