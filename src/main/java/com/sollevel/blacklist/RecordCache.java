package com.sollevel.blacklist;

import java.util.HashMap;

/**
 * Maintain (SSID, MAC) & filter tuple
 */
public class RecordCache extends HashMap<String, CachedNetworkRecord>
{

}
