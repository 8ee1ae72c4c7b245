/*
 * Stand-in for com.stripe.android.model.Card (Stripe Android SDK, billing): the card a token is
 * asked for. The validate* methods do the plain local checks their names say: the number by
 * length and Luhn checksum, the expiry month and year against today, and the CVC by length
 * (4 digits for American Express numbers, which start 34 or 37; 3 otherwise).
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String currency;
    private String name;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.trim().replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCurrency() {
        return currency;
    }

    public String getName() {
        return name;
    }

    public boolean validateCard() {
        // A null CVC fails here, whereas the real validateCard checks only the number and expiry
        // when no CVC was given.
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    /** 12 to 19 digits passing the Luhn checksum. */
    public boolean validateNumber() {
        // Any length from 12 to 19 passes here, whereas the real check wants the length of the
        // card's brand, such as 15 digits for American Express and 16 for most others.
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    /** Not before this year; a two-digit year counts in this century. */
    public boolean validateExpYear() {
        return expYear != null && fullYear() >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Valid up to the end of the expiry month. */
    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return fullYear() > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("[0-9]+")) {
            return false;
        }
        boolean amex = number != null && (number.startsWith("34") || number.startsWith("37"));
        return cvc.length() == (amex ? 4 : 3);
    }

    private int fullYear() {
        if (expYear < 100) {
            int century = Calendar.getInstance().get(Calendar.YEAR) / 100 * 100;
            return century + expYear;
        }
        return expYear;
    }
}
