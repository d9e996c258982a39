/*
 * Exposes one static decrypt(String) that returns its argument as is, so null in gives null out.
 */
package com.privenex.automaticscroll.utils;

/**
 * Holds the call IAB makes on its encoded strings. This project ships no decoder: decrypt hands
 * the encoded text back unchanged, so nothing is decoded and a purchase check built on it finds
 * no purchase.
 */
public class Util {
    public static String decrypt(String encoded) {
        return encoded;
    }
}
