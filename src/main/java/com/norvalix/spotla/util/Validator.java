/*
 * Static checks for form fields, each returning pass or fail, or a numeric code for passwords,
 * without touching any UI.
 */
package com.norvalix.spotla.util;

import android.text.TextUtils;
import android.util.Patterns;

public class Validator
{
    private static boolean isValidEmailFormat( String email )
    {
        return !TextUtils.isEmpty( email ) && Patterns.EMAIL_ADDRESS.matcher( email ).matches();
    }


    public static boolean validateEmail( String email )
    {
        // isEmpty runs before the null-tolerant TextUtils check, so a null email throws
        // NullPointerException. Every method here expects a non-null string.
        return !email.isEmpty() && isValidEmailFormat( email );
    }

    public static boolean validateName( String name )
    {
        return !name.isEmpty();
    }

    public static boolean validateHomeCountry( String country )
    {
        // Passes only strings of exactly two characters, such as a two-letter country code.
        return !country.isEmpty() && country.length() == 2;
    }


    // Returns 0 when valid, 1 when empty, 2 when shorter than 8 characters
    public static int validatePassword( String enteredPassword )
    {
        if ( enteredPassword.isEmpty() )
        {
            return 1;
        }
        else if ( enteredPassword.length() < 8 )
        {
            return 2;
        }
        else
        {
            return 0;
        }

    }


    /**
     * Like validateName and validateMessage, this only rejects the empty string; a string of
     * spaces passes.
     */
    public static boolean validateSubject( String subject )
    {
        return !subject.isEmpty();
    }

    public static boolean validateMessage( String message )
    {
        return !message.isEmpty();
    }
}
