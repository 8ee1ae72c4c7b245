/*
 * Builds diagnostic log bundles as zip files for later upload and records each bundle in
 * JsonLogDatabase. The public collect methods all lead to storeLogs, either on the caller's thread
 * (the InSync variants) or on a new thread. storeLogs is synchronized on the singleton, so only
 * one collection runs at a time. Each run checks free internal memory and trims JsonLogs/send when
 * it is over the size limit. It then inserts a database row, fills JsonLogs/temp with moved and
 * copied log files plus accumulator.json, zips temp into send and empties temp. The zip and its
 * row share the name log_<connection timestamp>, which trimming uses to remove both.
 */
package com.sollevel.logs;

import android.content.Context;

import com.sollevel.ResourceIds;
import com.sollevel.accumulator.AccumulatorItem;
import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.config.UserPreferences;
import com.sollevel.database.JsonLogDatabase;
import com.sollevel.device.CoreUtil;
import com.sollevel.device.DeviceSnapshot;
import com.sollevel.device.Logger2;
import com.sollevel.device.RecursiveFile;
import com.sollevel.device.StringUtils;
import com.sollevel.device.ZipUtil;
import com.sollevel.eventbus.EventCenter;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.logs.TicketHelper.JsonMetaInfo;
import com.sollevel.logs.TicketHelper.JsonMetaInfo.AuthEntry;
import com.sollevel.logs.TicketHelper.LogTicket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonLogCollector
{
	private Context context;
	/**
	 * Created lazily by getInstance; the Context passed on the first call is the one kept.
	 */
	private static JsonLogCollector instance;
	private JsonLogDatabase database;
	/**
	 * Compared with getFolderSize, which sums file lengths in bytes.
	 */
	private int maxLogFolderSize;
	/**
	 * Compared with CoreUtil.getFreeInternalMemoryInKB, so it is read as kilobytes.
	 */
	private int minFreeSpace;
	
	private JsonLogCollector(Context context)
	{
		this.context = context;
		maxLogFolderSize = context.getResources().getInteger(ResourceIds.DimenIds.log_folder_size);
		minFreeSpace = context.getResources().getInteger(ResourceIds.DimenIds.internal_memory_space);
		database = JsonLogDatabase.getInstance(context);
	}
	
	/**
	 * Singleton method for getting instance of logcollector.
	 */
	public synchronized static JsonLogCollector getInstance(Context context)
	{
		// Once the instance exists, later calls ignore their context argument.
		if (instance == null)
		{
			instance = new JsonLogCollector(context);
		}
		return instance;
	}
	
	public synchronized void collectActivationLogsInSync(String transactionId)
	{
		// Runs on the caller's thread while holding this lock. With no accumulator, the zip name
		// uses the current time, and no upload event is sent.
		storeLogs("activation", transactionId, null, null, null, false, false);
	}
	
	public synchronized void collectConnectionLogsInSync(String transactionId, String ssid, String bssid, CompositeAccumulator accumulator, boolean isAuthenticationIssue)
	{
		// Runs synchronously; signalUploadManager is false, and the connection branch of storeLogs
		// never broadcasts in any case.
		storeLogs("connection", transactionId, ssid, bssid, accumulator, isAuthenticationIssue, false);
	}
	
	public synchronized void collectLogs(String logType, String transactionId)
	{
		// Background variant with no network details and no accumulator, which asks for an upload
		// signal once an activation bundle is stored.
		collectLogs(logType, transactionId, null, null, null, false, true);
	}
	
	public synchronized void collectLogs(final String logType, final String transactionId, final String ssid, final String bssid, final CompositeAccumulator accumulator, final boolean isAuthenticationIssue, final boolean signalUploadManager)
	{
		// Returns at once; the new thread blocks in storeLogs until any collection already running
		// finishes.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{	
				storeLogs(logType, transactionId, ssid, bssid, accumulator, isAuthenticationIssue, signalUploadManager);
			}
		}).start();
	}
	
	private int booleanToInt(boolean input)
	{
		return input ? 1 : 0;
	}
	
	private String getConnectionTimestamp(CompositeAccumulator rootAccumulator)
	{
		//Find the connection start timestamp in the ConnectionInfo accumulator
		String connectionTimeStamp = String.valueOf(System.currentTimeMillis());
			// ConnectionStartMillis is used only when the root accumulator is named ConnectionInfo
			// and the value is non-empty. For example, a root named Other falls back to the
			// current millis.
			if (rootAccumulator != null && rootAccumulator.getName() != null && rootAccumulator.getName().equals("ConnectionInfo"))
			{
				connectionTimeStamp = rootAccumulator.getValue("ConnectionStartMillis");
				connectionTimeStamp = StringUtils.isNullOrEmpty(connectionTimeStamp) ? String.valueOf(System.currentTimeMillis()) : connectionTimeStamp; 
			}
		return connectionTimeStamp;
	}
	
	/**
	 * Method to build the authentication JSON string, which gives us detailed information regarding the
	 * various failed auth methods
	 */
	private String buildAuthenticationJson(CompositeAccumulator rootAccumulator, boolean isAuthIssue)
	{
		// With a null root or no Authentication sub-accumulator, the JsonMetaInfo defaults are
		// serialized unchanged.
		JsonMetaInfo jsonMetaInfo = new JsonMetaInfo();
		if (rootAccumulator != null)
		{
			CompositeAccumulator authenticationAccumulator = rootAccumulator.getAccumulator("Authentication");
			AuthEntry authEntry;
			if (authenticationAccumulator != null)
			{
				// The type is "auth" only when the caller flagged an authentication issue;
				// otherwise it is empty.
				jsonMetaInfo.type = isAuthIssue ? "auth"	: "";
				String sessionId = rootAccumulator.getValue("baseSessionId");
				jsonMetaInfo.sessionId = StringUtils.isNullOrEmpty(sessionId) ? "" : sessionId;
				String statusCode = rootAccumulator.getValue("connectionStatusCode");
				if (!StringUtils.isNullOrEmpty(statusCode))
				{
					jsonMetaInfo.connectionStatusCode = Integer.parseInt(statusCode);
				}
				
				// Only CompositeAccumulator children whose connectionStatus is "0" become entries,
				// named after the child. For example, children PAP (status 0) and EAP (status 1)
				// give one PAP entry.
				for (AccumulatorItem item : authenticationAccumulator.getList())
				{
					if ((item != null) && (item instanceof CompositeAccumulator))
					{
						CompositeAccumulator compositeAccumulator = (CompositeAccumulator) item;	
						authEntry = new AuthEntry();
						String connectionStatus = compositeAccumulator.getValue("connectionStatus");
						//We should only consider failed auth. AuthMethod will be the sub accumulator name
						if ((!StringUtils.isNullOrEmpty(connectionStatus)) && (connectionStatus.equalsIgnoreCase("0")))
						{
							authEntry.method = compositeAccumulator.getName();
							statusCode = compositeAccumulator.getValue("connectionStatusCode");
							if (!StringUtils.isNullOrEmpty(statusCode))
							{
								authEntry.connectionStatusCode = Integer.parseInt(statusCode);
							}
							sessionId = compositeAccumulator.getValue("sessionId");
							if (!StringUtils.isNullOrEmpty(sessionId))
							{
								authEntry.sessionId = sessionId;
							}
							jsonMetaInfo.authEntries.add(authEntry);
						}
					}
				}
			}
		}
		return jsonMetaInfo.toJson().toString();
	}
	
	private void clearTempDirectory()
	{
		try
		{
			// Errors while deleting are logged and not thrown. The temp folder must be emptied
			// after zipping, or the next bundle would pick up these files.
			File tempDir = CoreUtil.getSubDirectory(context, "JsonLogs", "temp");
			String tempDirLocation = tempDir.getAbsolutePath();
			RecursiveFile tempFile = new RecursiveFile(tempDirLocation);
			tempFile.delete();
		}
		catch (Exception e)
		{
			Logger2.e("SMC.JsonLogCollector", e.getMessage());
		}
		
	}
	
	private void trimLogFolder(File sendDir)
	{
		// Removal happens in stages: first the tickets from getNonAuthFailures(0), then activation
		// tickets and then connection tickets, each sorted in LogTicket's natural order. A later
		// stage runs only while the folder is still over the limit.
		List<LogTicket> logsToBeDeleted = database.getNonAuthFailures(0);
		deleteEntries(logsToBeDeleted, sendDir);	
		if(getFolderSize(sendDir) > maxLogFolderSize)
		{
			logsToBeDeleted = database.getAllActivationData();
			Collections.sort(logsToBeDeleted);
			deleteEntries(logsToBeDeleted, sendDir);
			if(getFolderSize(sendDir) > maxLogFolderSize)
			{
				logsToBeDeleted = database.getAllConnectionData();
				Collections.sort(logsToBeDeleted);
				deleteEntries(logsToBeDeleted, sendDir);
			}
		}
	}
	
	private void deleteEntries(List<LogTicket> logsToBeDeleted, File sendDir)
	{
		// A null or empty list does nothing. Each ticket's row is removed before its zip, and the
		// size is rechecked after each one, so deletion stops as soon as the folder is at or under
		// maxLogFolderSize.
		if (logsToBeDeleted != null && logsToBeDeleted.size() > 0)
		{
			for (LogTicket model : logsToBeDeleted)
			{
				database.deleteEntry(model.flow, model.zipFileName, context);
				deleteZipFile(model.zipFileName);
				if(getFolderSize(sendDir) <= maxLogFolderSize)
				{
					break;
				}
			}
		}
	}
	
	private long getFolderSize(File dir)
	{
	    long size = 0;
	    // Counts only plain files directly in dir, so subdirectories add nothing. The result is 0
	    // when listFiles returns null or an empty array.
	    if((dir.listFiles() != null)&&(dir.listFiles().length > 0))
	    {
	    	for (int i = 0; i < dir.listFiles().length; i++) 
	    	{
	    		File file =  dir.listFiles()[i];
	    		if (file.isFile()) 
	    		{
	    			size += file.length();
	    		}
	    	}
	    }
	    return size;
	}
	
	private void closeStreams(InputStream inputStream, OutputStream outputStream)
	{
		try
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
		catch (IOException e)
		{
			Logger2.e("SMC.JsonLogCollector", e.getMessage());
		}
	}
	
	/**
	 * Method to delete the zip file
	 */
	private void deleteZipFile(String zipFileName)
	{
		// A null or empty name does nothing; otherwise the target is send/<name>.zip.
		if (!StringUtils.isNullOrEmpty(zipFileName))
		{
			File sendDir = CoreUtil.getSubDirectory(context, "JsonLogs", "send");
			String zipFilePath = sendDir.getAbsolutePath() + File.separator + zipFileName + ".zip";
			RecursiveFile zipFile = new RecursiveFile(zipFilePath);
			if (zipFilePath.contains(zipFileName))
			{
				zipFile.delete();
			}
		}
	}
	
	private void moveLogFile(String sourceDirectoryName, String destinationDirectoryName)
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			// Sources are read from the app-private LOG directory, which getDir creates if it does
			// not exist.
			String storagePath = context.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
			File source = new File(storagePath + File.separator + sourceDirectoryName);
			
			if (source.exists())
			{
				// The file is written into temp under the destination name, replacing any file
				// already there.
				File destination = new File(CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath() + File.separator + destinationDirectoryName);
				inputStream = new FileInputStream(source);
				outputStream = new FileOutputStream(destination);
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
				while ((length = inputStream.read(buffer)) > 0)
				{
					outputStream.write(buffer, 0, length);
				}
				if (source.exists())
				{
					// The source is deleted only after the full copy, so a failed copy leaves it
					// in LOG.
					source.delete();
				}
			}
		}
		catch (Exception e)
		{
			Logger2.e("SMC.JsonLogCollector", e.getMessage());
		}
		finally
		{
			// Runs on both success and failure, so both streams get closed.
			closeStreams(inputStream, outputStream);
		}
	}
	/**
	 * Method to handle the actual storage of logs into the JsonLogCollector database.
	 * Note that this is executed within a thread and hence the need to block if multiple logs 
	 * are received for collection 
	 */
	private synchronized void storeLogs(String logType, String transactionId, String ssid, String bssid, CompositeAccumulator rootAccumulator, boolean isAuthenticationIssue, boolean signalUploadManager)
	{
		Logger2.i("SMC.JsonLogCollector", "Initiating Log collection");
		DeviceSnapshot.createSnapshot(context, false);
		
		long freeInternalMemory = CoreUtil.getFreeInternalMemoryInKB();
		File sendDir = CoreUtil.getSubDirectory(context, "JsonLogs", "send");
		long sendDirSize = getFolderSize(sendDir);

		// When free memory is not above the minimum, no row and no zip are created.
		if (freeInternalMemory > minFreeSpace)
		{
			if (sendDirSize > maxLogFolderSize)
			{
				// Trimming happens before the new zip is written, so the folder can end up over
				// the limit by the size of that zip.
				trimLogFolder(sendDir);
			}
			
			File tempDir = CoreUtil.getSubDirectory(context, "JsonLogs", "temp");
			
			String connectionTimeStamp = getConnectionTimestamp(rootAccumulator);
			// For example, a timestamp of 12345 gives log_12345 and send/log_12345.zip.
			String zipFileName = "log_" + connectionTimeStamp;
			String zipFilePath = sendDir.getAbsolutePath() + File.separator + zipFileName + ".zip";
			
			// Any other log type stores nothing after the trimming step.
			switch (logType)
			{
			case "activation":
				// The files are prepared and zipped only when the insert returns a positive
				// result.
				if (database.insertActivationData(transactionId, connectionTimeStamp, zipFileName, "Pending")>0)
				{
					prepareLogFiles(rootAccumulator);
					ZipUtil.addFilesToRootDirectoryOfZipFile(tempDir, zipFilePath); 
					clearTempDirectory();
					// Only this branch can broadcast OMUploadLogsEvent, and only when the caller
					// asked for it.
					if(signalUploadManager)
					{
						//Signalling the completion of the log collection
						EventCenter.getInstance().broadcast(new OMUploadLogsEvent());
					}
				}
				break;
			case "connection":
				int isAuthFailure = booleanToInt(isAuthenticationIssue);
				if (database.insertConnectionData(transactionId, ssid, bssid, getUserIdentity(), connectionTimeStamp, zipFileName, "Pending", isAuthFailure, buildAuthenticationJson(rootAccumulator, isAuthenticationIssue))>0)
				{
					prepareLogFiles(rootAccumulator);
					ZipUtil.addFilesToRootDirectoryOfZipFile(tempDir, zipFilePath); //Stores the zip into the send directory for uploading
					clearTempDirectory(); //Clearing the temp directory
				}
				break;
			}
		}
		else
		{
			Logger2.e("SMC.JsonLogCollector", "Not enough space in internal memory. Not writing logs");
		}
	}
	
	private String getUserIdentity()
	{
		String userIdentity = "";
		UserPreferences userPrefs = UserPreferences.getInstance(context);
		String prefix = userPrefs.getPrefix();
		String userName = userPrefs.getUserName();
		String domain = userPrefs.getDomain();
		if (!StringUtils.isNullOrEmpty(userName))
		{
			// For example, prefix p/, user u1 and domain d give p/u1@d; an empty user name leaves
			// the result empty.
			userIdentity = String.format("%s%s@%s", prefix, userName, domain);
		}
		// With an empty domain the format ends in "@", which is removed, for example p/u1@ becomes
		// p/u1.
		if (userIdentity.endsWith("@"))
		{
			//Remove the @
			StringBuilder sb = new StringBuilder(userIdentity);
			sb.deleteCharAt(sb.length() - 1);
			userIdentity = sb.toString();
		}
		return userIdentity;
	}
	
	/**
	 * Moves the app and troubleshooting logs into the temp folder and adds the accumulator JSON,
	 * the ixvirio files and the remaining log files to it
	 * @param rootAccumulator contains the Json accumulator object
	 */
	private void prepareLogFiles(CompositeAccumulator rootAccumulator)
	{
		
		// Each createTemp call comes before the moves of its file pair. An exception anywhere in
		// this block is logged and skips the remaining steps.
		try
		{
			//Moving app log files to temp folder
			Logger2.createTempLogFiles();
			// Each moved file takes its regular log name in temp; copyLogFiles excludes these
			// names so they are not copied again from LOG.
			moveLogFile(Logger2.tempPrimaryLogFileName, Logger2.primaryLogFileName);
			moveLogFile(Logger2.tempSecondaryLogFileName, Logger2.secondaryLogFileName);
			
			//Moving Troubleshooting logs to temp
			Logger2.createTempTSLogFiles();
			moveLogFile(Logger2.tempTsPrimaryLogFileName, Logger2.troubleshootPrimaryFileName);
			// Each troubleshooting file keeps its own name in the temp folder.
			moveLogFile(Logger2.tempTsSecondaryLogFileName, Logger2.troubleshootSecondaryFileName);

			writeAccumulatorJson(rootAccumulator);
			copyIxviRioFiles();
			copyLogFiles();
		}
		catch (Exception e)
		{
			Logger2. i("SMC.JsonLogCollector", new Object[]{e.getMessage()});;
		}
		
	}
	
	private void copyIxviRioFiles()
	{
		try
		{
			File  ixvirioFilesDir = context.getFilesDir();
			String directoryPath = ixvirioFilesDir.getAbsolutePath() + 
					File.separator + "ixvirio";
			RecursiveFile ixvirioDir = new RecursiveFile(directoryPath);

			// Copied to temp/ixvirio only when the ixvirio directory exists under filesDir.
			if (ixvirioDir.exists())
			{
				File tempDir = CoreUtil.getSubDirectory(context, "JsonLogs", "temp");
				String tempDirPath = tempDir.getAbsolutePath() + File.separator + 
						"ixvirio";
				RecursiveFile tempDirFile = new RecursiveFile(tempDirPath);
				tempDirFile.copyDir(new File(directoryPath));
			}
		}
		catch (Exception e)
		{
			Logger2.e("SMC.JsonLogCollector", e.getMessage());
		}
		
	}

	
	private void writeAccumulatorJson(CompositeAccumulator rootAccumulator)
	{
		try
		{
			// A null root writes no file. Otherwise any existing accumulator.json is deleted
			// first.
			if (rootAccumulator != null)
			{
				String email = UserPreferences.getInstance(context).getActivationEmail();
				String username = UserPreferences.getInstance(context).getUserName();
				String accumulatorFile = CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath() + File.separator + "accumulator.json";
				RecursiveFile accFile = new RecursiveFile(accumulatorFile);
				if (accFile.exists())
				{
					accFile.delete();
				}
				FileWriter fileWriter = new FileWriter(new File(accumulatorFile));
				BufferedWriter writer = new BufferedWriter(fileWriter);
				// The text is passed through this CoreUtil call twice, first with the user name
				// and then with the activation email, and the final result is written.
				String obfuscatedAccumulatorFileString = CoreUtil.obfuscateParam(rootAccumulator.toString(), username, 2, false); //Obfuscating the username from the accumulator file
				String secondObfuscation = CoreUtil.obfuscateParam(obfuscatedAccumulatorFileString, email, 2, false);
				writer.write(secondObfuscation);
				writer.close();
			}
		}
		catch (Exception e)
		{
			Logger2.e("SMC.JsonLogCollector", e.getMessage());
		}
		
	}

	private void copyLogFiles()
	{
		List<String> toExclude = new ArrayList<String>();
		toExclude.add(Logger2.primaryLogFileName);
		toExclude.add(Logger2.secondaryLogFileName);
		toExclude.add(Logger2.troubleshootPrimaryFileName);
		toExclude.add(Logger2.troubleshootSecondaryFileName);
		// Besides these five names, every plain file directly in LOG is copied into temp.
		toExclude.add("OMDiagnostic.xml");
		
		String tempDir = CoreUtil.getSubDirectory(context, "JsonLogs", "temp").getAbsolutePath();
		File storageDir = context.getDir("LOG", Context.MODE_PRIVATE);
		
		for (File file: storageDir.listFiles())
		{
			if (file.isFile() && !toExclude.contains(file.getName()))
			{
				try
				{
					RecursiveFile toCopy = new RecursiveFile(tempDir + File.separator + file.getName());
					toCopy.copyFile(file);
				}
				catch (Exception e)
				{
					// A failure on one file is logged, and the loop moves on to the remaining
					// files.
					Logger2.e("SMC.JsonLogCollector", e.getMessage());
				}
			}
		}
	}
}
