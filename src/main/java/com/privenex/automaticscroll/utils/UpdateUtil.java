/*
 * Takes old and new version numbers; the body is empty, so calling runUpdates changes nothing.
 */
package com.privenex.automaticscroll.utils;

public class UpdateUtil {
    public static void runUpdates(int oldVersion, int newVersion) {
    }
}
