/*
 * Lets a holder expose its ActionParamsDialog so that others can register dismiss listeners.
 */
package com.privenex.automaticscroll.prefs;

public interface ActionParamsInterface {
    public ActionParamsDialog listeners();
}
