/*
 * HashMap from cache-key strings to record lists, used by NetworkListStore.
 */
package com.sollevel.config;

import java.util.HashMap;

public class NetworkRecordMap extends HashMap<String,WifiNetworkRecordList>
{
}
