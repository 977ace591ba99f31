// Stand-in for SendBird's Android chat SDK v3 GroupChannelParams (com.sendbird.android.GroupChannelParams). The real SDK
// is served by no registry here; see SendBird.java. Holds what GroupChannel.createChannel reads; null users are skipped.
package com.sendbird.android;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Only public, distinct, name, users and operators can be set here; the SDK's other channel
 * settings, such as cover URL, custom type and data, have no setter.
 */
public class GroupChannelParams {
    boolean isPublic;
    boolean isDistinct;
    String name;
    final Set<String> userIds = new LinkedHashSet<>();
    final Set<String> operatorUserIds = new LinkedHashSet<>();

    public GroupChannelParams setPublic(boolean isPublic) {
        this.isPublic = isPublic;
        return this;
    }

    public GroupChannelParams setDistinct(boolean isDistinct) {
        this.isDistinct = isDistinct;
        return this;
    }

    public GroupChannelParams setName(String name) {
        this.name = name;
        return this;
    }

    public GroupChannelParams addUser(User user) {
        if (user != null) userIds.add(user.getUserId());
        return this;
    }

    public GroupChannelParams setOperators(List<User> operators) {
        operatorUserIds.clear();
        for (User user : operators) {
            if (user != null) operatorUserIds.add(user.getUserId());
        }
        return this;
    }

    public GroupChannelParams setOperatorUserIds(List<String> operatorUserIds) {
        this.operatorUserIds.clear();
        for (String id : operatorUserIds) {
            if (id != null) this.operatorUserIds.add(id);
        }
        return this;
    }
}
