/*
 * Lets an implementer answer whether a back press should be allowed.
 */
package com.privenex.automaticscroll.utils;

public interface BackNavInterface {

    public boolean allowBackPress();
}
