/*
 * Holds an ordered list of AuthRecords and an exclusive flag. The skip methods only clear each
 * matching record's enabled flag without removing it, and enableAllRecords turns every record back
 * on.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.credentials.AuthMethod;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuthRecordList
{
	private final ArrayList<AuthRecord> records = new ArrayList<>();
	private boolean exclusive;
    
	public AuthRecordList(List<AuthRecord> useRecords, boolean exclusiveMode)
	{
		exclusive = exclusiveMode;
		if (useRecords !=null) records.addAll(useRecords);
		log();
	}
	
	/**
	 * Keeps the first record for each toString(context) value when removeDuplicates is set. Unlike
	 * the other constructor, useRecords must be non-null here and nothing is logged.
	 */
	public AuthRecordList(Context context, List<AuthRecord> useRecords, boolean removeDuplicates, boolean exclusiveMode)
	{
		exclusive = exclusiveMode;
		Set<String> seenRecordNames = new HashSet<>();
		for (AuthRecord record : useRecords) 
		{
			String recordName = record.toString(context);
			if (!removeDuplicates || !seenRecordNames.contains(recordName)) 
			{
				records.add(record);
				seenRecordNames.add(recordName);
			}
		}
	}
	
	public void dropAllRecords()
	{
		records.clear();
	}
	
	public void enableAllRecords()
	{
		for (AuthRecord record : records) 
			record.setEnabled(true);
	}
	
    /**
     * -1 and indexes past the end return null; any other negative index makes ArrayList.get throw.
     */
    public AuthRecord get(int index)
    {
        // invalid index
        if(index == -1)
            return null;
	    return index < records.size() ? records.get(index) : null;
	}
    
    /**
     * Returns a new list, so changes to it do not affect this one; the AuthRecord objects
     * themselves are shared.
     */
    public List<AuthRecord> getAllRecords()
    {
    	return new ArrayList<AuthRecord>(records);
    }
    
    public List<AuthRecord> getAuthRecordsForAuthMethod(AuthMethod authMethod)
    {
    	List<AuthRecord> recordList = new ArrayList<AuthRecord>();
    	for(AuthRecord record : records)
    	{
    		if(record.getAuthMethod() == authMethod)
    			recordList.add(record);
    	}
    	return recordList;
    }
    
    public String getLogString()
    {
    	StringBuffer dbgStr = new StringBuffer();
    	int ix = 0;
    	for(AuthRecord record : records)
    	{
    		dbgStr.append(String.format("Network:%s -AuthRecord(%s)  => %s\n", 
    				record.getNwRecord().getSsid(), ix++, record.getAuthMethod().name()));
    	}
    	
    	return dbgStr.toString();
    }
    
	/**
	 * True only when at least one non-null record exists and every non-null record is a user
	 * probe. Returns false on an empty list, and stops at the first record that is not a user
	 * probe.
	 */
	public boolean hasOnlyUserProbeAuthRecord()
	{
		boolean hasUserProbe = false;
		boolean hasOtherThanUserProbe = false;
		
		for(int i = 0 ; i < records.size(); i++)
		{
			if(records.get(i) != null)
			{
				if(records.get(i).isThemisUserProbe())
				{
					hasUserProbe = true;
				}
				else
				{
					hasOtherThanUserProbe = true;
					break;
				}
			}
		}
		
		return hasUserProbe && !hasOtherThanUserProbe;
	}
	
	public boolean isExclusive() 
	{
		return exclusive;
	}
	
	public void log() 
	{
		int ix = 0;
		for (AuthRecord record : records) 
			ConnectionLogger.debug(TAG, "Network: " + record.getNwRecord().getSsid() + "-AuthRecord (" + ix++ + ") => " + record.getAuthMethod().name());
	}
	
	public void setExclusive(boolean exclusive) 
	{
		this.exclusive = exclusive;
	}
    
	public int size() 
	{
	    return records.size();
	}

	//Disable the records whose network does not have forced auto-connect enabled
    public void skipNonOffloadRecords(Context context)
    {
	    for (AuthRecord r : records) 
	    {
			if (!r.getNwRecord().isForcedAutoConnectEnabled(context)) 
			{
				r.setEnabled(false);
			}
		}
    }
    
    /**
     * The reason is only used in the log line written for each disabled record.
     */
    public void skipThemisProbeRecords(String reason) 
    {
		for (AuthRecord r : records) 
		{		
			if(r.isThemisProbe())
			{
				ConnectionLogger.warn(TAG, "Disabling auth record for::", reason);
				r.setEnabled(false);
			}
		}
    }
	
	private static final String TAG = "OM.AuthRecordList";
}
