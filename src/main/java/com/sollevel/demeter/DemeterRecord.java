/*
 * Builds one Demeter SQM record: attributes held in the inherited attribute table plus a payload
 * string are wrapped into a diag XML document, and the record supplies queue and log file paths
 * keyed by its record type. The test-mode flag is class-wide and is written as the payload's
 * dbsave attribute.
 */
package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.sqm.AttributeTable;
import com.sollevel.sqm.SqmRecord;

import java.io.File;

/*
 * Demeter specific implementor of SQM Record 
 */
class DemeterRecord extends AttributeTable  implements SqmRecord
{
	/**
	 * Static, so each constructor call replaces the payload that every instance formats.
	 */
	private static String payload = null;	// versioned opaque payload string
	
	private static boolean testMode = false;
	
	private String recType;					// the /diag/ type attribute in the report
	
	public DemeterRecord(String payload)
	{
		DemeterRecord.payload = payload;
	}
	
	public static void setTestMode(boolean value) { testMode = value; }
	
	protected void addAttribute(StringBuffer sb, String attr)
	{
		// Absent or empty attributes produce no element at all, so the diag body holds only the
		// extAttr values that were set.
		String value = getAttribute(attr);
		if (value != null && value.length() > 0)
		{
			sb.append(String.format("<%s>%s</%s>\n", attr, value, attr));
		}
	}	
	
	@Override
	public boolean appendFile()
	{
		return true;
	}
	
	@Override
	public boolean containsAttribute(String attribute)
	{
		return containsKey(attribute);
	}
	
	public String formatDemeterRecordFields()
	{
		StringBuffer sb = new StringBuffer(1024);
		String diag = null;
		try
		{
		addAttribute(sb, "extAttr1");
		addAttribute(sb, "extAttr2");
		addAttribute(sb, "extAttr3");
		addAttribute(sb, "extAttr4");
		
		
		// The timestamp is taken at formatting time, not when the record was constructed.
		String payloadTag = String.format("<payload payloadType=\"demeter\" version=\"11\" timestamp=\"%s\" dbsave=\"%s\">%s</payload>", 
				 System.currentTimeMillis(), Boolean.toString(testMode), payload);
		diag = String.format("<diag version=\"1\">%s%s</diag>", sb, payloadTag);

		Logger2.info("DemeterRecord", diag);
		
		}
		catch(Exception e)
		{
			Logger2.error("DemeterRecord", e.getMessage());
		}
		
		// Null if any step in the try block threw.
		return diag;
	}
	
	@Override
	public String getAtrributeValue(String attribute)
	{
		return getAttribute(attribute);
	}

	@Override
	public String getFileName(Context context)
	{
		File parentDir = CoreUtil.getSubDirectory(context, "Demeter", "Queued/Records");
		
		// Queued file names follow demeter_<recType>_<millis>.xml, so records of one type are told
		// apart by the current time in milliseconds.
		String fileName = String.format("demeter_%s_%s.xml", recType, System.currentTimeMillis());
		File file = new File(parentDir, fileName);
		if (file.exists())
		{
			String uniqueness = String.format("demeter_%s_%s.xml", recType, System.currentTimeMillis());
		}
		
		return file.toString();
	}	
	
	@Override
	public String getFormattedRecord(Context context)
	{
		return formatDemeterRecordFields();
	}
	
	@Override
	public String getRecType()
	{
		return recType;
	}
	@Override
	public String getSQMLogFileName(Context context)
	{
		File demeterDir = context.getDir("Demeter", Context.MODE_PRIVATE);
		// Unlike the queued file, the log file has one fixed name per record type inside the
		// app-private Demeter directory.
		return new File(demeterDir, String.format("demeter_%s.xml", recType)).toString();
	}
	@Override
	public String getSubRecType()
	{
		return null;
	}
	public void setRecType(String value)
	{
		recType = value;
	}
}
