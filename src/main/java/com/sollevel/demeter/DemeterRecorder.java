package com.sollevel.demeter;

import android.content.Context;

import com.sollevel.config.ClientSettings;
import com.sollevel.config.ConfigManager;
import com.sollevel.device.DeviceIdentity;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.sqm.SqmDataCollector;
import com.sollevel.sqm.SqmErrorCode;

class DemeterRecorder
{
	private static String logTag = "OM.DemeterRecorder";
	private Context context;
	
	DemeterRecorder(boolean demeterDBSaveBuildFlag, Context context)
	{
		// the test mode flag sets the dbsave attribute of the record payload
		DemeterRecord.setTestMode(demeterDBSaveBuildFlag);
		this.context = context;

	}
	
	/**
	 * SQM Log Record Creation
	 * @param context
	 * @param type
	 * @param payload
	 * @param eventType
	 */
	public void createRecordFile(Context context, String type, String payload, String eventType) 
	{
		// The lock is held for the whole write, so the static payload stays stable between
		// construction and writeSQMRecord.
		synchronized (this)
		{ 
			Logger2.debug(logTag, "createRecordFile for", type, "type");
			DemeterRecord demeterRecord = new DemeterRecord(payload);
			// extAttr1: profileID + '.V' + profileVersion
			ConfigManager configManager = ConfigManager.getInstance(context);
			String profileID = configManager.getProfileID();
			String profileVersion = configManager.getProfileVersion();
			String extAttr1 = "";
			if (!StringUtils.isNullOrEmpty(profileID)) 
			{
				// For example, profile "ABC" with version " 2 " gives "ABC.V2". A missing version
				// gives "ABC.V0". A missing profile leaves this attribute empty.
				extAttr1 = new StringBuilder(profileID.trim())
				.append(".V") 
				.append( StringUtils.isNullOrEmpty(profileVersion) ? "0" : profileVersion.trim()) 
				.toString();
			}
			// extAttr2: device or client id
			String extAttr2 = "";
			ClientSettings clientSettings = ClientSettings.getInstance(context);
			// The secured device id is used when the client id is the default one.
			if(clientSettings.isDefaultClientId())
				extAttr2 = DeviceIdentity.getSecuredDeviceId(context);
			else	
				extAttr2 = ClientSettings.getInstance(this.context).getClientID();
			
			// extAttr3: set by the caller.
			demeterRecord.setRecType(type);
			demeterRecord.setAttribute("extAttr1", extAttr1);
			demeterRecord.setAttribute("extAttr2", extAttr2);
			demeterRecord.setAttribute("extAttr3", eventType);
			// extAttr4: set only when the app activated state is suspended (3)
			if (clientSettings.getAppActivatedState() == 3) 
					demeterRecord.setAttribute("extAttr4", "suspended");
			SqmErrorCode errorCode = SqmDataCollector.getInstance(context).writeSQMRecord(demeterRecord);
			Logger2.debug(logTag, "WriteSQMRecord returned:"+errorCode);
			return;
		}
	}
}
