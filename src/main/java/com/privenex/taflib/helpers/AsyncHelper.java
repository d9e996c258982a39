package com.privenex.taflib.helpers;

/**
 * Timeouts for asynchronous requests, in milliseconds (they go to Handler.postDelayed).
 */
public class AsyncHelper {

    /** For slow requests such as starting a server, which may wait for root access. */
    public static final long TIMEOUT_SLOW = 10000;

    /** For quick requests answered at once. */
    public static final long TIMEOUT_FAST = 3000;
}
