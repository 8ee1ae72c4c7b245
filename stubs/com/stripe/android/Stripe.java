/*
 * Stand-in for com.stripe.android.Stripe (Stripe Android SDK, billing). No payment service can be
 * reached here, so createToken answers unpaid: it reports an error, unless a test's own
 * setNextToken call has set the token that the next createToken issues (once). As with the real
 * one, the answer comes later on the main thread, and a missing or secret key is refused.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

public class Stripe {
    private static Token nextToken;

    private final Handler handler;

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new IllegalArgumentException("Invalid Publishable Key: You are using a secret key to create a token, instead of the publishable one.");
        }
        handler = new Handler(context.getMainLooper());
    }

    /** Sets the token the next createToken issues; null takes back one not yet issued. */
    public static synchronized void setNextToken(Token token) {
        nextToken = token;
    }

    private static synchronized Token takeNextToken() {
        Token token = nextToken;
        nextToken = null;
        return token;
    }

    public void createToken(Card card, final TokenCallback callback) {
        if (card == null) {
            throw new RuntimeException("Required Parameter: 'card' is required to create a token");
        }
        // A null callback is not refused here and only fails when the answer runs on the main
        // thread, whereas the real createToken throws at once.
        final Token token = takeNextToken();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (token != null) {
                    callback.onSuccess(token);
                } else {
                    callback.onError(new Exception("No payment service is reachable: the card was not tokenized"));
                }
            }
        });
    }
}
