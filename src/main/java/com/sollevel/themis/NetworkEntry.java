package com.sollevel.themis;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to hold one network entry. A network entry has a name,
 * an active flag, and a list of addresses.
 */
public class NetworkEntry
{
    /** Network mnemonic */
    public String name;
    /** True if this network is active */
    public boolean active;
    /** All addresses that belong to this network */
    public ArrayList<String> items = new ArrayList<String>();

    public NetworkEntry()
    {
        active = false;
    }

    /**
     * Return a String that represents this instance
     * @return The network name
     */
    @Override
    public String toString()
    {
        // Can be null when no name was set, and getLogString then writes "null" for it.
        return name;
    }

    /**
     * Returns a human-readable string that represents the specified list.
     *
     * @param list
     *            the container holding the NetworkEntry objects
     * @return A String of the form [name(item,item),name(item)], or "null" if the list is null
     */
    public static synchronized String getLogString(ArrayList<NetworkEntry> list)
    {
        if (list == null)
            return "null";

        StringBuilder entry = new StringBuilder();
        entry.append('[');
        Iterator<NetworkEntry> iter = list.iterator();
        while (iter.hasNext())
        {
            NetworkEntry next = iter.next();

            entry.append(next.toString());
            entry.append('(');
            Iterator<String> iterItems = next.items.iterator();
            while (iterItems.hasNext())
            {
                entry.append(iterItems.next());

                // A comma only between items, so an empty list gives "name()".
                if (iterItems.hasNext())
                    entry.append(',');
            }
            entry.append(')');
            if (iter.hasNext())
                entry.append(',');
        }

        entry.append(']');
        return entry.toString();
    }
}
