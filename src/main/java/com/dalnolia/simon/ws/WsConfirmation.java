package com.dalnolia.simon.ws;

/**
 * Confirmation received from the back office: the id of the outgoing message it confirms
 * (Content: {@code <ConfirmationId>n</ConfirmationId>}).
 */
public class WsConfirmation {
    private final long mId;

    public WsConfirmation(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }
}
