/*
 * Every field is public and final and is set once in the constructor with no checks, so null
 * values pass through. All ten arguments are Strings in field order, so a swapped pair still
 * compiles; callers must keep that order.
 */
package com.sollevel.auth.ixvirio;

/**
 * Registration data of the DS SDK together with the user's registration id and password, as
 * posted to the DS registration server. Values are kept as delivered by the SDK (URL-encoded).
 */
public class DsRegData {
    public final String type;
    public final String uuid;
    public final String encKey;
    public final String key;
    public final String locale;
    public final String model;
    public final String countryCode;
    public final String email;
    public final String password;
    public final String sig;

    public DsRegData(String type, String uuid, String encKey, String key, String locale, String model,
                     String countryCode, String email, String password, String sig) {
        this.type = type;
        this.uuid = uuid;
        this.encKey = encKey;
        this.key = key;
        this.locale = locale;
        this.model = model;
        this.countryCode = countryCode;
        this.email = email;
        this.password = password;
        this.sig = sig;
    }
}
