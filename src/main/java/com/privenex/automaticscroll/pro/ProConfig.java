package com.privenex.automaticscroll.pro;

/**
 * Limits of the free version.
 */
public class ProConfig {
    /** Stored target apps (of every list type) a non-pro user may keep. */
    public static int RESTRICTION_MAX_APPS = 3;
}
