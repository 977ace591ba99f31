// Stand-in for SendBird's Android chat SDK v3 User (com.sendbird.android.User). The real SDK is served by no registry
// here; see SendBird.java. A chat user, made on its first SendBird.connect.
package com.sendbird.android;

public class User {
    private final String userId;

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "User{userId='" + userId + "'}";
    }
}
