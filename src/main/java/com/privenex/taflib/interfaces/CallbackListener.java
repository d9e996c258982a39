/*
 * Base callback for asynchronous results with two empty onFinish overloads: a plain boolean one,
 * and a detailed one with a timeout flag, an error code and data.
 */
package com.privenex.taflib.interfaces;

/**
 * The result of an asynchronous call. Both overloads are no-ops, so a subclass overrides only the
 * one it needs; callers may call both.
 */
public class CallbackListener {

    public void onFinish(boolean result) {
    }

    /**
     * @param timedOut true when no answer came before the timeout
     * @param error    an error code, 0 for none
     * @param data     optional extra data, may be null
     */
    public void onFinish(boolean result, boolean timedOut, int error, Object data) {
    }
}
