/*
 * Plain data holder pairing a label with an inner credentials object whose command, value and
 * next-command strings start empty.
 */
package com.sollevel.provisioning.model;

public class ProfileRecord {
    public Credentials credentials;
    public String label = "";

    public ProfileRecord() {
        credentials = new Credentials();
    }

    public class Credentials {
        public String command = "";
        public String value = "";
        public String nextCommand = "";
    }
}
