// Stand-in for SendBird's Android chat SDK v3 UserMessage (com.sendbird.android.UserMessage). The real SDK is served by
// no registry here; see SendBird.java. The text message that BaseChannel.sendUserMessage stores.
package com.sendbird.android;

public class UserMessage extends BaseMessage {
    UserMessage(long messageId, String channelUrl, String message, User sender, long createdAt) {
        super(messageId, channelUrl, message, sender, createdAt);
    }

    @Override
    public String toString() {
        return "UserMessage{messageId=" + getMessageId() + ", sender=" + getSender() + ", message='" + getMessage() + "'}";
    }
}
