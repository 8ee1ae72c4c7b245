/*
 * Plain data holder for a named, typed profile with a selection flag and a list of records that
 * starts empty.
 */
package com.sollevel.provisioning.model;

import java.util.ArrayList;

public class ProfileSnapshot {
    public String name = "";
    public String description = "";
    public boolean selected = false;
    public String type = "";
    public ArrayList<ProfileRecord> items;

    public ProfileSnapshot() {
        items = new ArrayList<ProfileRecord>();
    }
}
