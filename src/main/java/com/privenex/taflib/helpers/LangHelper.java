/*
 * Parses integers without throwing.
 */
package com.privenex.taflib.helpers;

public class LangHelper {

    /** The integer in the string (surrounding blanks allowed), or 0 for null or a non-number. */
    public static int toInt(String str) {
        if (str == null)
            return 0;
        try {
            // Example: " 42 " gives 42, while "4.2" or a value beyond int range gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
