/*
 * Holds a normalized NAI format with no credential type attached.
 */
package com.sollevel.credential;

public class SimpleNaiTemplate extends NaiTemplate
{
    public SimpleNaiTemplate(String format)
    {
        value = normalizeToNaiFormat(format);
    }
}
