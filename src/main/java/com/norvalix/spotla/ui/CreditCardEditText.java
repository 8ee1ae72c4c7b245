/*
 * Subclasses EditText only to pass the three standard view constructors through, so the field can
 * be named in layouts. It adds no formatting or input handling of its own. Layout inflation uses
 * the two-argument constructor.
 */
package com.norvalix.spotla.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The card number field of the new-card form; CardNumberFormatter spaces its digits in groups.
 */
public class CreditCardEditText extends EditText
{
    public CreditCardEditText( Context context )
    {
        super( context );
    }

    public CreditCardEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public CreditCardEditText( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }
}
