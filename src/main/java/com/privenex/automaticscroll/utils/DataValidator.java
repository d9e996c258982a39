/*
 * Checks strings for presence, then matches them against Android's phone and email patterns. Null
 * or blank input is rejected before any pattern runs.
 */
package com.privenex.automaticscroll.utils;

import android.util.Patterns;

public  class DataValidator {


    public static boolean isSet(String val){
        return (val != null && !val.trim().isEmpty());
    }

    public static boolean isValidMobile(String phone)
    {
        if(!isSet(phone))
            return false;

        return Patterns.PHONE.matcher(phone).matches();

    }

    public static boolean isValidMail(String email)
    {
        if(!isSet(email))
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


}
