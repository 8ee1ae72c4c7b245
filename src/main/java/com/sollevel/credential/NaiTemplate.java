/*
 * Base for NAI templates: subclasses store a format whose placeholder words have been rewritten to
 * percent codes.
 */
package com.sollevel.credential;

import com.sollevel.l.logging.ConnectionLogger;

public class NaiTemplate
{
    private static String USERNAME_PATTERN = "Username|username";
    private static String PREFIX_PATTERN = "<Prefix>|<prefix>";
    private static String PERCENT_PATTERN = "%p";
    private static String DOMAIN_PATTERN = "Domain|domain";
    
    protected String value;
    private String formatTag = "Format";
    public String getValue()
    {
        return value;
    }

    /**
     * Each regex alternation is applied in order: 'Username' becomes %u, '<Prefix>' becomes %a and
     * 'Domain' becomes %d, in either first-letter case, while %p stays. Example:
     * '<Prefix>/username@Domain' gives '%a/%u@%d'. A null format is logged and yields an empty
     * string.
     */
    protected String normalizeToNaiFormat(String format)
    {
        if (format == null)
        {
            ConnectionLogger.error(formatTag, "format is null");
            return "";
        }
        else
            return format
                  .replaceAll(USERNAME_PATTERN, "%u")
                  .replaceAll(PREFIX_PATTERN, "%a")
                  .replaceAll(PERCENT_PATTERN, "%p")
                  .replaceAll(DOMAIN_PATTERN, "%d");
    }
}
