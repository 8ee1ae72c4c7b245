/*
 * Immutable holder pairing the exchanged key text with its server uuid; both are set once in the
 * constructor and only read afterward.
 */
package com.sollevel.themis;

/**
 * The key agreed with the Themis server in the key exchange, as hex, and the uuid the server
 * knows it by.
 */
public class ThemisKey
{
    private final String key;
    private final String uuid;

    public ThemisKey(String key, String uuid)
    {
        this.key = key;
        this.uuid = uuid;
    }

    public String get_key()
    {
        return key;
    }

    public String get_uuid()
    {
        return uuid;
    }
}
