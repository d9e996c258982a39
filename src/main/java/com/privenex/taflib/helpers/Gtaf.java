/*
 * Exposes init(Context), whose body is empty, so calling it has no effect.
 */
package com.privenex.taflib.helpers;

import android.content.Context;

/**
 * The library's entry point. The helpers used here take a context on every call, so init keeps
 * nothing.
 */
public class Gtaf {

    public static void init(Context ctx) {
    }
}
