package com.sollevel.themis.probe;

import com.sollevel.device.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * BSSID comparisons ignore case.
 */
class BssidUtils {
    /**
     * Check if a collection contains a given bssid string, ignoring case.
     */

    private static boolean containsIgnoreCase(Collection<String> collection, String bssid) {
        Iterator<String> iter = collection.iterator();
        // A null bssid matches only a null element, never an empty string.
        if (bssid == null) {
            // at least one null element in the collection
            while (iter.hasNext()) {
                String test = iter.next();
                if (test == null) return true;
            }
        } else {
            while (iter.hasNext()) {
                String test = iter.next();
                if (bssid.equalsIgnoreCase(test)) return true;
            }
        }
        return false;
    }

    /**
     * Check if a collection of bssids contains any that are shared with a second collection of bssids. Both collections
     * may contain null.
     * 
     * @return true if there is at least one common bssid
     */

    static boolean containsCommonBssid(Collection<String> bssids, Collection<String> otherBssids) {
        boolean result = false;
        // A null collection on either side means no common bssid.
        if ((bssids != null) && (otherBssids != null)) {

            List<String> list = new ArrayList<String>();

            // filter out any nulls/empty elements from the first collection
            // they can't contain anything
            for (String bssid : bssids) {
                // Entries are stripped before the comparison, but elements of otherBssids are
                // compared as they are, without stripping.
                String stripped = StringUtils.stripBssid(bssid);
                if (!StringUtils.isNullOrEmpty(stripped)) list.add(stripped);
            }
            // retain any bssids shared with otherBssids
            retainBssids(list, otherBssids);

            // Example: {"AA:BB"} and {"aa:bb", null} share one bssid, so the result is true.
            if (list.size() > 0) result = true;
        }
        return result;
    }

    /**
     * Retain only bssids that are shared by a second collection of bssids
     * 
     * @return true if the collection was modified
     */

    private static boolean retainBssids(Collection<String> bssids, Collection<String> otherBssids) {
        Iterator<String> iter = bssids.iterator();
        boolean modified = false;
        while (iter.hasNext()) {
            // Removes through the iterator, so the list can be changed while it is being walked.
            if (!containsIgnoreCase(otherBssids, iter.next())) {
                iter.remove();
                modified = true;
            }
        }

        return modified;
    }

}
