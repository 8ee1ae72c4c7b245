/*
 * Wraps the list of NetworkRecord entries from one Wi-Fi scan. The list is read from and written
 * to a JSONArray rather than a JSONObject, so ScanRecord calls getJSONArray to serialize it.
 */
package com.sollevel.demeter.records;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanListRecord extends Record2
{
	private List<NetworkRecord> networkList;

	public ScanListRecord(Builder builder)
	{
		super(builder);
		this.networkList = builder.networkList;
	}

	public static class Builder extends Record2.Builder
	{
		/**
		 * The list starts empty, so a builder with no addNetworkList call produces an empty list
		 * rather than null.
		 */
		private List<NetworkRecord> networkList = new ArrayList<NetworkRecord>(); 
					
		public Builder addNetworkList(List<NetworkRecord> networkList)
		{
			this.networkList = networkList;
			return this;
		}

		
		public ScanListRecord build()
		{
			 return new ScanListRecord(this);
		}
   };
	
   
   /**
    * Returns null for a null or empty array. A non-object element gives null from optJSONObject,
    * and NetworkRecord.fromJson turns that into a null entry in the list, keeping positions
    * aligned with the array.
    */
   public static ScanListRecord fromJson(JSONArray array)
	{
		if (array == null || array.length() <= 0)
			return null;
		
			Builder builder = (Builder) RecordFactory.createBuilder(RecordFactory.SCAN_LIST);
		
			List<NetworkRecord> nlist = new ArrayList<NetworkRecord>();
			for (int j = 0; j < array.length(); j++)
			{
				JSONObject obj = array.optJSONObject(j);
				nlist.add(NetworkRecord.fromJson(obj));
			}
			 builder.addNetworkList(nlist);
		
		return builder.build();
	}
	 
    /**
     * Entries are written in list order, one JSON object per network.
     */
    public JSONArray getJSONArray()
    {
        JSONArray members = new JSONArray();
        for (int i = 0; i < networkList.size(); i++)
        {
            members.put(networkList.get(i).getJSONObject());
        }
        return members;
    }
   
	/**
	 * Returns null because this record serializes only through getJSONArray. As a result,
	 * Record2.toEncoded yields an empty string for it.
	 */
	@Override
	public JSONObject getJSONObject()
	{
		return null;
	}
	
	
}
