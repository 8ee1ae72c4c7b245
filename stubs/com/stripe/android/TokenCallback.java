/*
 * Stand-in for com.stripe.android.TokenCallback (Stripe Android SDK, billing): told on the main
 * thread whether Stripe.createToken issued a token.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
