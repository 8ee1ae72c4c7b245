package com.sollevel.sqmfilter;

import android.content.Context;

import com.sollevel.sqm.SqmRecord;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.Logger2;

import java.util.ArrayList;

/**
 * Responsible for loading the SQM filters from the configuration and apply to the event or record 
 *  
 *
 */
public class SqmFilterManager {
	
	/**
	 * Shared instance created lazily; the Context passed on the first call is the one kept.
	 */
	private static SqmFilterManager instance;
	private Context context;
	
	public SqmFilterManager(Context context) {
		this.context = context;
	}
	
	/**
	 * This method will load the records from the SQM filter configuration 
	 * Returns null if no SQM filter configuration is available 
	 * @return
	 */
	private ArrayList<FilterRecord> loadRecords()
	{
		// The configuration is re-read on every call, so config changes take effect without
		// rebuilding the manager.
		if (ConfigManager.getInstance(context).getSQMFilterConfig() != null)
			return ConfigManager.getInstance(context).getSQMFilterConfig().getFilterRecords();
		else 
			return null;
	}
	
	/**
	 * Double-checked locking, but the field is not volatile, so another thread may see a partly
	 * built instance.
	 */
	public static SqmFilterManager getInstance(Context context) {
		
		if(instance == null){
			synchronized (SqmFilterManager.class) {
				if (instance == null){
					instance = new SqmFilterManager(context);
				}
			}
		}//Outer if check for multithreading 
		return instance;
	}//getInstance() method ends
	
	
	public void applyFilter(SqmRecord record)
	{
		try
		{
			ArrayList<FilterRecord> filterRecords = loadRecords();
			if (filterRecords != null){
				// Only the first filter whose type matches the record type (case-insensitive) is
				// applied.
				for(FilterRecord sqmFilter: filterRecords){
					if(sqmFilter.getType().equalsIgnoreCase(record.getRecType()))
					{
						Logger2.info("SQMFilters", "record found applying SQMFilters on "+sqmFilter.getType());
						sqmFilter.applyFilter(record);
						
						// Filter has already been found, therefore no need to check the others
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			Logger2.error("SQMFilters", "Exception in applying sqmFilter:", e.getMessage());
		}
	}
	
	/**
	 * Returns true if rule is defined for the record with the right configuration for the evaluated values 
	 * @param record
	 * @return
	 */
	public boolean isRecordingDisabled(SqmRecord record)
	{
		String recType = record.getRecType();
		ArrayList<FilterRecord> filterRecords = loadRecords();
		if (filterRecords != null){
			for(FilterRecord sqmFilter: filterRecords){
				// A filter with a null type throws here; unlike applyFilter this method does not
				// catch exceptions.
				if(sqmFilter.getType().equalsIgnoreCase(recType))
					return sqmFilter.isRecordingDisabled(record);
			}
		}
		return false;
	}
	
}//End SqmFilterManager
