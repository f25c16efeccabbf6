package com.beldanix.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /**
     * A request code not handed out before in this process: 1, 2, 3, ...
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
