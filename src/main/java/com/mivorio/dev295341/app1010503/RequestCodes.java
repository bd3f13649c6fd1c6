package com.mivorio.dev295341.app1010503;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: PendingIntents whose intents differ only in extras are told
 * apart by their request code, so each one takes a new code.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
