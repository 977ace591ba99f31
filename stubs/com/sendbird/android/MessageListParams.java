// Stand-in for SendBird's Android chat SDK v3 MessageListParams (com.sendbird.android.MessageListParams). The real SDK is
// served by no registry here; see SendBird.java. Read by BaseChannel.getMessagesByMessageId.
package com.sendbird.android;

public class MessageListParams {
    private int nextResultSize;
    private boolean reverse;

    public int getNextResultSize() {
        return nextResultSize;
    }

    public void setNextResultSize(int nextResultSize) {
        this.nextResultSize = nextResultSize;
    }

    public boolean getReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
