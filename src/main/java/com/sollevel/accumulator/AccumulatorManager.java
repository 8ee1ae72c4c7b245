/*
 * Keeps one process-wide registry of named CompositeAccumulator trees and writes snapshots of them
 * to files under the app's private LOG directory. Callers register trees with addAccumulator or
 * replaceAccumulator and look them up by name. serializeAccumulator works on a clone, so later
 * changes to the live tree do not reach the write. A tree named ConnectionInfo is written on a
 * background SerializerThread as its own file in a per-name folder. Every other tree, and a
 * ConnectionInfo tree without a NetworkInfo child, is appended as one line to OMDiagnostic.xml.
 */
package com.sollevel.accumulator;

import android.content.Context;

import com.sollevel.device.CoreUtil;
import com.sollevel.device.Logger2;
import com.sollevel.device.NamedThread;
import com.sollevel.device.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class AccumulatorManager
{
	/**
	 * Keyed by each accumulator's own name when added through addAccumulator; replaceAccumulator
	 * keys by the name the caller passes.
	 */
	private HashMap<String, CompositeAccumulator> accumulators;
	final private String fileName = "OMDiagnostic.xml";
	
	private static AccumulatorManager instance;
	private AccumulatorManager()
	{
		accumulators = new HashMap<String, CompositeAccumulator>();	
	}
	/**
	 * Creates the singleton lazily; the method is synchronized so two first callers cannot each
	 * build an instance.
	 */
	public static synchronized AccumulatorManager getInstance()
	{
		if(null == instance)
		{
			instance = new AccumulatorManager();
		}
		
		return instance;
	}
	
	/**
	 * Returns false without changing the map for a null accumulator, a null or empty name, or a
	 * name already present, so this method never overwrites an entry.
	 */
	public boolean addAccumulator(CompositeAccumulator accumulator)
	{
		if(null == accumulator)
			return false;
		
		String name = accumulator.getName();
		if(StringUtils.isNullOrEmpty(name))
		{
			Logger2.e("OM.DataAccumulator", "Failed to add accumulator as it does not contain a name");
			return false;
		}
		
		if(accumulators.containsKey(name))
		{
			Logger2.e("OM.DataAccumulator", String.format("Failed to add accumulator %s as it already exists", name));
			return false;
		}
	
		accumulators.put(name, accumulator);
		Logger2.i("OM.DataAccumulator", String.format("Added new accumulator %s", name));
		
		return true;
	}
	
	public CompositeAccumulator getAccumulator(String accumulatorName)
	{
		return accumulators.get(accumulatorName);
	}
	
	/**
	 * When the name is absent this falls back to addAccumulator, which keys by the accumulator's
	 * own name and applies its null and duplicate checks. When the name is present, the new object
	 * is stored under accumulatorName with no checks.
	 */
	public void replaceAccumulator(String accumulatorName, CompositeAccumulator accumulator)
	{
		if(!accumulators.containsKey(accumulatorName))
		{
			addAccumulator(accumulator);
			return;
		}
	
		accumulators.remove(accumulatorName);
		accumulators.put(accumulatorName, accumulator);
		Logger2.i("OM.DataAccumulator", String.format("replaced %s accumulator with new instance", accumulatorName));
	}
	
	/**
	 * Appends the accumulator's JSON text, passed through CoreUtil.getLogFilteredString, plus a
	 * line break to OMDiagnostic.xml in the LOG directory; any exception is logged and swallowed.
	 */
	private void writeAccumulatorFile(Context context, CompositeAccumulator accumulator)
	{
		if(accumulator == null)
			return;

		try 
		{ 
			final String path = context.getDir("LOG", 0).getPath() + 	"/" + fileName;
			File file = new File(path);

			// Start a fresh file once it grows beyond 2 MB
			if (file.exists())
			{
				// 2097152 is 2 * 1024 * 1024 bytes. The size is checked before writing, so one
				// write can push the file past the limit; the next call then starts a fresh file.
				if (file.length() > 2097152L)
				{
					file.delete();
					file.createNewFile();
				}
			} else {
				file.createNewFile();
			}

			// true opens the file in append mode, so each call adds to what is already there.
			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			String content = CoreUtil.getLogFilteredString(accumulator.toString(), 1);
			bufferedWriter.write(content);
			bufferedWriter.newLine();
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.e("OM.DataAccumulator", e.getMessage());
		}
	}
	
	/**
	 * Both paths receive a clone, so the thread or writer reads a snapshot while the caller keeps
	 * changing the original.
	 */
	public void serializeAccumulator(Context context, CompositeAccumulator accumulator)
	{
		if(accumulator == null)
			return;
		
		// Write a backup of connectioninfo
		if(accumulator.getName() != null && accumulator.getName().equals("ConnectionInfo"))
		{
			SerializerThread s = new SerializerThread(context, accumulator.clone());
			s.start();
		}
		else
		{
			writeAccumulatorFile(context, accumulator.clone());
		}

	}
	
	/**
	 * Writes a ConnectionInfo snapshot off the calling thread, one file per snapshot, named from
	 * its device time, ssid and base session id.
	 */
	private class SerializerThread extends NamedThread
	{
		final CompositeAccumulator accumulator; 
		final Context context;
		
		public SerializerThread(Context cont, CompositeAccumulator accumulatorObj)
		{
			super("OM.SerializerThread");
			accumulator = accumulatorObj;
			context = cont;
		}
		
		/**
		 * Overwrites any file at that path, since this writer is not opened in append mode.
		 */
		private void writeFile(String filePath)
		{
			try
			{
				File outputFile = new File(filePath);
				FileWriter fileWriter = new FileWriter(outputFile);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(accumulator.toString());
				bufferedWriter.close();
			}
			catch(Exception e)
			{
				Logger2.e("OM.DataAccumulator", e.getMessage());
			}
		}
		
		/**
		 * Turns MM/dd/yyyy HH:mm:ss into MMddyyyyHHmmss, dropping the separators so the text fits
		 * in a file name; an empty, null or unparsable input yields an empty string.
		 */
		private String formatTimestamp(String timestamp)
		{
			String date = "";
			try
			{
				if(!StringUtils.isNullOrEmpty(timestamp))
				{
					DateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					SimpleDateFormat outputFormat = new SimpleDateFormat("MMddyyyyHHmmss");
					date = outputFormat.format(inputFormat.parse(timestamp));
				}
			}
			catch(Exception e)
			{
				Logger2.e("OM.DataAccumulator", e);
			}
			
			return date;			
		}
		
		/**
		 * Replaces each of : \ / * " ? | < > with an underscore. A name of 255 characters or more
		 * is cut to its first 250 and given a new .xml suffix, for 254 characters in all.
		 */
		private String sanitizeFileName(String fileName)
		{
			String resultFileName = fileName.replaceAll("[:\\\\/*\"?|<>]", "_");
			if(resultFileName.length() >= 255)
				return resultFileName.substring(0, 250) + ".xml";
			
			return resultFileName;
		}
		
		// Deletes the 10 oldest files in the folder
		private void pruneOldFiles(String folder)
		{
			try
			{									
				File dir = new File(folder);
				File[] files = dir.listFiles();
				// Sorts ascending by last-modified time, so the oldest files come first and the
				// first ten are the ones deleted.
				Arrays.sort(files, new Comparator<File>()
				{
					@Override
                    public int compare(final File file1, final File file2) 
					{
						if (file1.lastModified() > file2.lastModified()) 
						{
							return 1;
						} 
						else if (file1.lastModified() < file2.lastModified()) 
						{
							return -1;
						} else 
						{
							return 0;
						}
					}
				});
										
				File range[] = Arrays.copyOfRange(files, 0, 10);
				for(File file : range)
					file.delete();				
			}
			catch(Exception e)
			{
				Logger2.e("OM.DataAccumulator", e.getMessage());
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				if(accumulator != null && !StringUtils.isNullOrEmpty(accumulator.getName()))
				{					
					String logPath = context.getDir("LOG", 0).getPath();
					String baseFolder = logPath + "/" + accumulator.getName();
					File file = new File(baseFolder);
					// Continues when the folder already exists or mkdir succeeds; stops only when
					// the folder was missing and could not be made.
					if(file.exists() ?  false : !file.mkdir())
					{
						Logger2.e("OM.DataAccumulator", "MKDIR result is false!");
						return;
					}

					File[] files = file.listFiles();
					if(files != null)
					{					
						// With 50 or more files present, the ten oldest are removed before the new
						// file is added.
						if(files.length >= 50)
							pruneOldFiles(baseFolder);												

						CompositeAccumulator connectionInfo = accumulator.getAccumulator("NetworkInfo");
						// Without a NetworkInfo child there is no ssid for the file name, so the
						// snapshot is appended to the shared diagnostic file instead.
						if(connectionInfo == null)
						{
							AccumulatorManager.this.writeAccumulatorFile(context, accumulator);																							
							return;
						}

						String ssid = connectionInfo.getValue("ssid");
						String dateStr = formatTimestamp(accumulator.getValue("DeviceTime"));
						String baseSessionId = accumulator.getValue("baseSessionId");

						// Missing parts become empty strings so the name never contains null; for
						// example, time T with no ssid and session S gives "T  S.xml" with two
						// spaces.
						if(StringUtils.isNullOrEmpty(ssid))
							ssid = "";

						if(StringUtils.isNullOrEmpty(baseSessionId))
							baseSessionId = "";

						String fileName = sanitizeFileName(dateStr + " " + ssid + " " + baseSessionId + ".xml");
						String outputFile = baseFolder + "/" + fileName;													
						writeFile(outputFile);
					}
				}
			}
			catch(Exception e)
			{
				Logger2.e("OM.DataAccumulator", e.getMessage());
			}
		}		
	}
}
