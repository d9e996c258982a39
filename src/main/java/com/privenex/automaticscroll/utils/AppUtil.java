/*
 * Hands out increasing int ids, starting at 1, from a synchronized static counter.
 */
package com.privenex.automaticscroll.utils;

public class AppUtil {

    static  int sIntId = 0;
    public static synchronized int nextInt(){
        return ++sIntId;
    }
}
