// Stand-in for SendBird's Android chat SDK v3 GroupChannel (com.sendbird.android.GroupChannel). The real SDK is served by
// no registry here and needs SendBird's chat servers; see SendBird.java for the in-memory model. createChannel makes the
// current user a member (and the params' users and operators), getChannel looks a channel up by URL, join adds the
// current user to a public channel, and the unread count / markAsRead are kept per member.
package com.sendbird.android;

public class GroupChannel extends BaseChannel {
    public interface GroupChannelCreateHandler { void onResult(GroupChannel channel, SendBirdException e); }

    public interface GroupChannelGetHandler { void onResult(GroupChannel channel, SendBirdException e); }

    public interface GroupChannelJoinHandler { void onResult(SendBirdException e); }

    GroupChannel(Record record, String userId) {
        super(record, userId);
    }

    public static void createChannel(GroupChannelParams params, GroupChannelCreateHandler handler) {
        GroupChannel channel = null;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null) {
                String creator = SendBird.currentUser.getUserId();
                java.util.Set<String> members = new java.util.LinkedHashSet<>();
                members.add(creator);
                members.addAll(params.userIds);
                Record record = null;
                // A distinct channel is reused by a later distinct create with the same members.
                for (Record r : SendBird.channels.values()) {
                    if (params.isDistinct && r.isDistinct && r.members.equals(members)) record = r;
                }
                if (record == null) {
                    String url = "sendbird_group_channel_" + (++SendBird.lastChannelNumber) + "_"
                            + java.util.UUID.randomUUID().toString().replace("-", "");
                    record = new Record(url, params.name != null ? params.name : "", params.isPublic, params.isDistinct);
                    record.members.addAll(members);
                    record.operators.addAll(params.operatorUserIds);
                    SendBird.channels.put(url, record);
                }
                channel = SendBird.channelFor(record, creator);
            }
        }
        final GroupChannel c = channel;
        final SendBirdException e = error;
        SendBird.post(() -> handler.onResult(c, e));
    }

    public static void getChannel(String channelUrl, GroupChannelGetHandler handler) {
        GroupChannel channel = null;
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            Record record = SendBird.channels.get(channelUrl);
            if (error == null && record == null) {
                error = new SendBirdException("Channel \"" + channelUrl + "\" not found.", SendBirdException.ERR_NOT_FOUND);
            } else if (error == null) {
                channel = SendBird.channelFor(record, SendBird.currentUser.getUserId());
            }
        }
        final GroupChannel c = channel;
        final SendBirdException e = error;
        SendBird.post(() -> handler.onResult(c, e));
    }

    public void join(GroupChannelJoinHandler handler) {
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null && !record.members.contains(userId)) {
                if (record.isPublic) {
                    record.members.add(userId);
                    // A new member starts with everything before its joining read.
                    record.lastReadMessageId.put(userId, SendBird.lastMessageId);
                } else {
                    error = new SendBirdException("Only public channels can be joined.", SendBirdException.ERR_NOT_AUTHORIZED);
                }
            }
        }
        final SendBirdException e = error;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    /** Messages from other members after this member's last markAsRead. */
    public int getUnreadMessageCount() {
        synchronized (SendBird.LOCK) {
            if (!record.members.contains(userId)) return 0;
            long lastRead = record.lastReadMessageId.getOrDefault(userId, 0L);
            int count = 0;
            for (BaseMessage m : record.messages) {
                if (m.getMessageId() > lastRead && !m.getSender().getUserId().equals(userId)) count++;
            }
            return count;
        }
    }

    public void markAsRead() {
        markAsRead(null);
    }

    public void markAsRead(SendBird.MarkAsReadHandler handler) {
        SendBirdException error;
        synchronized (SendBird.LOCK) {
            error = SendBird.connectionRequired();
            if (error == null) record.lastReadMessageId.put(userId, SendBird.lastMessageId);
        }
        final SendBirdException e = error;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }
}
