/*
 * Checks Validator's rules for the account form: email shape, a two-letter home country, and
 * password result codes.
 */
package com.norvalix.spotla.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest
{
    @Test
    public void accountFormRules()
    {
        assertTrue( Validator.validateEmail( "ann@example.com" ) );
        assertFalse( Validator.validateEmail( "ann@" ) );
        assertTrue( Validator.validateHomeCountry( "US" ) );
        assertFalse( Validator.validateHomeCountry( "USA" ) );
        // validatePassword returns a code: 1 for the empty string, 2 for the five-character
        // "short", and 0 for the eleven-character "long enough".
        assertEquals( 1, Validator.validatePassword( "" ) );
        assertEquals( 2, Validator.validatePassword( "short" ) );
        assertEquals( 0, Validator.validatePassword( "long enough" ) );
    }
}
