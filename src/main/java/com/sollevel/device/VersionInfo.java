/*
 * An immutable triple of strings that getString joins into one version string.
 */
package com.sollevel.device;

/**
 * The id, delimiter and version attributes of a configuration file's root element.
 */
public class VersionInfo
{
    private final String id;
    private final String delimiter;
    private final String version;

    public VersionInfo(String id, String delimiter, String version)
    {
        this.id = id;
        this.delimiter = delimiter;
        this.version = version;
    }

    /**
     * The version string, id + delimiter + version, e.g. "ABC_3".
     */
    public String getString()
    {
        // A null field shows up as the text "null": id "ABC", a null delimiter and version "3"
        // give "ABCnull3".
        return id + delimiter + version;
    }
}
