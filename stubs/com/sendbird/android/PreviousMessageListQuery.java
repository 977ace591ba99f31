// Stand-in for SendBird's Android chat SDK v3 PreviousMessageListQuery (com.sendbird.android.PreviousMessageListQuery).
// The real SDK is served by no registry here; see SendBird.java. Each load() gives the next page of at most `limit`
// messages going back in time: first the newest page, then older ones; each page in ascending order (oldest first).
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class PreviousMessageListQuery {
    public interface MessageListQueryResult { void onResult(List<BaseMessage> messages, SendBirdException e); }

    private final BaseChannel channel;
    private int limit = 20;
    private long oldestLoadedId = Long.MAX_VALUE;

    PreviousMessageListQuery(BaseChannel channel) {
        this.channel = channel;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void load(MessageListQueryResult handler) {
        List<BaseMessage> page = null;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null) {
                List<BaseMessage> older = new ArrayList<>();
                for (BaseMessage m : channel.record.messages) {
                    if (m.getMessageId() < oldestLoadedId) older.add(m);
                }
                page = new ArrayList<>(older.subList(Math.max(0, older.size() - limit), older.size()));
                if (!page.isEmpty()) oldestLoadedId = page.get(0).getMessageId();
            }
        }
        final List<BaseMessage> p = page;
        final SendBirdException e = error;
        SendBird.post(() -> handler.onResult(p, e));
    }
}
