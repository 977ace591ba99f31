// Stand-in for SendBird's Android chat SDK v3 SendBirdException (com.sendbird.android.SendBirdException). The real SDK is
// served by no registry here; see SendBird.java. The app checks the codes 800102, 800180 and 400301
// (SendBirdChatRepositoryBase) but this stand-in has no case that raises them; the codes below are the ones it raises.
package com.sendbird.android;

public class SendBirdException extends Exception {
    static final int ERR_INVALID_INITIALIZATION = 800100;
    static final int ERR_CONNECTION_REQUIRED = 800101;
    static final int ERR_NOT_FOUND = 400201;
    static final int ERR_NOT_AUTHORIZED = 400108;
    static final int ERR_NOT_A_MEMBER = 900020;

    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "SendBirdException{code=" + code + ", message=" + getMessage() + "}";
    }
}
