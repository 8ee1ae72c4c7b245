/*
 * Static application logger. It writes each message to Android logcat and appends it, as one JSON
 * object per line, to a pair of rotating files in the app's private LOG directory; an optional
 * second rotating pair serves troubleshooting. createInstance must run first: it stores the
 * context that later file operations read and opens the writers, and until then log calls only
 * reach logcat. The level filter, line counters and writer swaps are shared static state, and the
 * main write paths synchronize on the class. createTempLogFiles and createTempTSLogFiles rename
 * the current files to temp names and start fresh ones, while setLogLevel(VERBOSE) also starts a
 * text-to-speech engine.
 */
package com.sollevel.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.sollevel.ticket.activation.ActivationLogger;
import com.sollevel.l.logging.ConnectionLogger;
import com.sollevel.l.netcharacterization.NetworkCharacterizationLogger;
import com.sollevel.permissions.PermissionChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Logger2
{
	private static final String OMLOG = "OM";
	/**
	 * Indexed by Android priority: VERBOSE (2) gives 'v', DEBUG (3) 'd', INFO (4) 'i', WARN (5)
	 * 'w' and ERROR (6) 'E'. The two underscores only fill indices 0 and 1.
	 */
	private static final char[] levelChars = "__vdiwE".toCharArray();

	/**
	 * Public and mutable: changing a name before createInstance changes which file is opened,
	 * rotated or renamed.
	 */
	public static String primaryLogFileName = "log1.json";
	public static String secondaryLogFileName = "log2.json";
	public static String tempPrimaryLogFileName = "temp_log1.json";
	public static String tempSecondaryLogFileName = "temp_log2.json";
	public static String troubleshootPrimaryFileName = "troubleshoot1.json";
	public static String troubleshootSecondaryFileName = "troubleshoot2.json";
	public static String tempTsPrimaryLogFileName = "temp_ts_log1.json";
	public static String tempTsSecondaryLogFileName = "temp_ts_log2.json";

	private static TextToSpeech tts = null;
	/**
	 * Minimum priority that is written. The DEBUG default drops VERBOSE messages until setLogLevel
	 * lowers it.
	 */
	private static int logLevel = Log.DEBUG;
	/**
	 * Counts lines towards the next rotation check; only its value modulo 100 matters, and
	 * createTempLogFiles resets it.
	 */
	private static int logLineCount = 0;
	private static int troubleshootLineCount = 0;
	private static PrintWriter logWriter;
	private static PrintWriter troubleshootWriter;
	private static RecursiveFile primaryLogFile;
	private static RecursiveFile secondaryLogFile;
	private static RecursiveFile troubleshootFile;
	private static RecursiveFile troubleshootBackupFile;

	/**
	 * SimpleDateFormat is not thread-safe. It is used only by buildLogEntry, which is reached from
	 * the synchronized log and logTS methods.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
	private static Context appContext;

	////////
	private static char levelChar(int level)
	{
		// Priorities outside VERBOSE to ERROR, for example ASSERT (7), give '?'.
		char c = '?';
		if (level >= Log.VERBOSE && level <= Log.ERROR)
		{
			c = levelChars[level];
		}

		return c;
	}

	/**
	 * Core writer: filters by level, echoes the message to logcat, then appends one JSON line to
	 * the current file and counts it towards rotation. Any exception, including a JSON or rotation
	 * failure, is reported to logcat with the thread id instead of reaching the caller.
	 */
	public static synchronized void log(int level, String tag, String correlationId, String msg, int logType)
	{
		try
		{
			if (!isLoggable(level))
				return;

			if (msg == null)
				msg = "";

			Log.println(level, tag, msg);

			if (logWriter != null)
			{
				Date now = new Date();

				JSONObject json = buildLogEntry(level, tag, msg, correlationId, now, logType);

				logWriter.println(json);

				rotateLogIfNeeded();
			}
			else
			{
				Log.println(level, OMLOG, "File handle is null");
			}
		}
		catch (Exception e)
		{
			// Make sure to log the thread id in the exception.
			long threadId = Thread.currentThread().getId();
			String errmsg = tag + "(" + threadId + ") log exception " + e.getMessage();
			Log.println(level, OMLOG, errmsg);
		}
	}

	/**
	 * Picks the newer of the two files as current, so a restart keeps appending to the file in
	 * use. With equal times, for example when neither file exists (both report 0), the primary
	 * name wins.
	 */
	private static void initLogFiles(Context context)
	{
		File dir = context.getDir("LOG", Context.MODE_PRIVATE);
		RecursiveFile f1 = new RecursiveFile(dir + "/" + primaryLogFileName);
		RecursiveFile f2 = new RecursiveFile(dir + "/" + secondaryLogFileName);

		// the most recently modified file is the current one
		try
		{
			if (f1.lastModified() >= f2.lastModified())
			{
				primaryLogFile = f1;
				secondaryLogFile = f2;
			}
			else
			{
				primaryLogFile = f2;
				secondaryLogFile = f1;
			}

			// Opened in append mode so earlier entries in the current file are kept.
			logWriter = new PrintWriter(new FileWriter(primaryLogFile, true));
		}
		catch (Exception e)
		{
			String errmsg = "Error opening log file " + e.getMessage();
			Log.e(OMLOG, errmsg);
		}

		try
		{
			// Runs in its own try block so a cleanup failure does not affect the writer opened
			// above.
			deleteOldLogFiles(context);
		}
		catch (Exception e)
		{
			String errmsg = "Error deleting old log files " + e.getMessage();
			Log.e(OMLOG, errmsg);
		}
	}

	/**
	 * Applies the same newest-file rule as initLogFiles to the two troubleshoot files.
	 */
	private static void initTroubleshootLog(Context context)
	{
		File dir = context.getDir("LOG", Context.MODE_PRIVATE);
		RecursiveFile f1 = new RecursiveFile(dir + "/" + troubleshootPrimaryFileName);
		RecursiveFile f2 = new RecursiveFile(dir + "/" + troubleshootSecondaryFileName);

		// the most recently modified file is the current one
		try
		{
			if (f1.lastModified() >= f2.lastModified())
			{
				troubleshootFile = f1;
				troubleshootBackupFile = f2;
			}
			else
			{
				troubleshootFile = f2;
				troubleshootBackupFile = f1;
			}

			troubleshootWriter = new PrintWriter(new FileWriter(troubleshootFile, true));
		}
		catch (Exception e)
		{
			String errmsg = "Error opening troubleshoot log file " + e.getMessage();
			Logger2.e(OMLOG + ".Log", errmsg);
		}
	}

	/**
	 * The legacy files are removed only once, guarded by the old_logs_deleted preference. The zip
	 * files on external storage are removed on every call when storage permission is granted.
	 */
	private static void deleteOldLogFiles(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		boolean logsDeleted = p.getBoolean("old_logs_deleted", false);

		if (!logsDeleted)
		{
			// Delete the old txt files
			File dir = context.getDir("LOG", Context.MODE_PRIVATE);
			String basePath = dir.getAbsolutePath();
			deleteFile(basePath + File.separator + "om1.txt");
			deleteFile(basePath + File.separator + "om2.txt");
			deleteFile(basePath + File.separator + "ds1.txt");
			deleteFile(basePath + File.separator + "ds2.txt");

			// Remove the troubleshoot files
			deleteFile(basePath + File.separator + "troubleshoot1.LOG");
			deleteFile(basePath + File.separator + "troubleshoot2.LOG");

			// Remove the connectionInfo Cache file
			deleteFile(basePath + File.separator + "ConnectionInfo");

			// Remove the OMDiagnostic file
			deleteFile(basePath + File.separator + "OMDiagnostic.xml");

			// Save the preference
			SharedPreferences.Editor editor = p.edit();
			editor.putBoolean("old_logs_deleted", true);
			// commit writes synchronously, so the flag is stored before the method goes on.
			editor.commit();
		}

		// Remove zipped logs from external storage
		PermissionChecker checker = PermissionChecker.getInstance(context);
		if (checker.hasStoragePermission())
		{
			String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();

			try
			{
				File f = new RecursiveFile(basePath + File.separator + "Logs.zip");
				// delete on a missing file returns false without throwing, so no existence check
				// is needed.
				f.delete();

				f = new RecursiveFile(basePath + File.separator + "OM.zip");
				f.delete();
			}
			catch (Exception e)
			{
				String errmsg = e.getMessage();
				Logger2.e(OMLOG + ".Log", errmsg);
			}
		}
	}

	/**
	 * Moves the current log files to the temp files and opens new log files
	 */
	public synchronized static void createTempLogFiles()
	{
		// Flushes first so buffered lines reach the file before it is renamed.
		flush(); // flush the existing data
		File dir = appContext.getDir("LOG", Context.MODE_PRIVATE);
		String basePath = dir.getAbsolutePath();
		// Both halves of the rotation pair are set aside under the temp names, so the new files
		// start empty.
		renameLogFile(basePath, primaryLogFileName, tempPrimaryLogFileName);
		renameLogFile(basePath, secondaryLogFileName, tempSecondaryLogFileName);

		// reset the log line count
		logLineCount = 0;

		// open new files for subsequent writes
		openLogFiles();
	}

	/**
	 * Troubleshoot counterpart of createTempLogFiles, using flushTS, the troubleshoot counter and
	 * the troubleshoot file pair.
	 */
	public static void createTempTSLogFiles()
	{
		flushTS();
		File dir = appContext.getDir("LOG", Context.MODE_PRIVATE);
		String basePath = dir.getAbsolutePath();
		renameLogFile(basePath, troubleshootPrimaryFileName, tempTsPrimaryLogFileName);
		renameLogFile(basePath, troubleshootSecondaryFileName, tempTsSecondaryLogFileName);

		troubleshootLineCount = 0;
		openTroubleshootLogFiles();
	}

	/**
	 * Must run before createTempLogFiles, createTempTSLogFiles and setLogLevel(VERBOSE), which all
	 * read appContext. The troubleshoot writer is opened only when isTroubleShooting is true;
	 * otherwise logTS writes nothing to a file.
	 */
	public static void createInstance(Context context, boolean isTroubleShooting)
	{
		Logger2.appContext = context;
		ConnectionLogger.createInstance(context);
		ActivationLogger.createInstance(context);
		NetworkCharacterizationLogger.createInstance(context);
		EventLog.createInstance(context);

		initLogFiles(context);
		if (isTroubleShooting)
		{
			initTroubleshootLog(context);
		}
	}

	public static void d(String tag, Object... str)
	{
		// Resolves to the Object... overload of log, which concatenates the arguments.
		Logger2.log(Log.DEBUG, tag, "", str);
	}

	/**
	 * Errors are logged rather than thrown, so one failing delete does not stop the ones after it.
	 */
	private static void deleteFile(String s)
	{
		try
		{
			RecursiveFile rf = new RecursiveFile(s);
			if (rf.exists())
				rf.delete();
		}
		catch (Exception e)
		{
			Logger2.e(OMLOG + ".Log", e.getMessage());
		}
	}

	public static void e(String tag, Object... str)
	{
		Logger2.log(Log.ERROR, tag, "", str);
	}

	public static void flush()
	{
		if (logWriter != null)
			logWriter.flush();
	}

	public static void flushTS()
	{
		if (troubleshootWriter != null)
			troubleshootWriter.flush();
	}

	/**
	 * This takes X things and concatenates them, each followed by a space. If the object is null it will output "<null>".
	 * 
	 * @param o
	 *            objects to concatenate
	 * @return the concatenated string
	 */
	public static String getConcatenatedString(Object... o)
	{
		// Example: ("a", null, 3) gives "a <null> 3 " with a trailing space.
		final StringBuilder sb = new StringBuilder();
		if (o != null)
		{
			for (Object obj : o)
			{
				if (obj != null)
				{
					sb.append(obj);
				}
				else
				{
					sb.append("<null>");
				}
				sb.append(" ");
			}
		}
		else
		{
			sb.append("<null>");
			sb.append(" ");
		}

		return sb.toString();
	}

	public static int getLogLevel()
	{
		return Logger2.logLevel;
	}

	public static String getStackTraceString(Exception e)
	{
		return Log.getStackTraceString(e);
	}

	public static void i(int logType, String tag, Object... str)
	{
		// Concatenates the arguments first and filters the text through CoreUtil with the log
		// type. It then logs with that type, so buildLogEntry can add the "f" field.
		String msg = CoreUtil.getLogFilteredString(getConcatenatedString(str), logType);
		Logger2.log(Log.INFO, tag, "", msg, logType);
	}

	public static void i(String tag, Object... str)
	{
		Logger2.log(Log.INFO, tag, "", str);
	}

	public static boolean isLoggable(int level)
	{
		// Priority 8 is rejected both as a message level and as the configured level, so
		// setLogLevel(8) suppresses everything. Example: with logLevel DEBUG (3), INFO (4) passes
		// and VERBOSE (2) is rejected.
		return level >= logLevel && level != 8 && logLevel != 8;
	}

	public synchronized static void log(int level, String tag, String correlationId, Object... str)
	{
		// Checking first avoids building the concatenated string for filtered levels.
		if (!isLoggable(level))
			return;

		// Log type 0 means buildLogEntry adds no "f" field.
		Logger2.log(level, tag, correlationId, getConcatenatedString(str), 0);
	}

	/**
	 * Builds one entry with these keys: d is the zone name plus a timestamp, c is
	 * pid-tid-level-tag, f is the type code for types 1 to 3, t is the correlation id when it is
	 * non-empty, and l is the message. Example: INFO from thread 12 in process 345 with tag OM.X
	 * gives c = "345-12-i-OM.X".
	 */
	private static JSONObject buildLogEntry(int level, String tag, String msg, String correlationId, Date now, int logType) throws JSONException
	{
		JSONObject json = new JSONObject();
		TimeZone tz = TimeZone.getDefault();

		// getDisplayName(true, ...) asks for the daylight-saving form of the zone name, whatever
		// the current date.
		String dateStr = tz.getDisplayName(true, TimeZone.SHORT, Locale.ENGLISH) + " " + dateFormat.format(now);
		json.put("d", dateStr);

		long pid = android.os.Process.myPid();
		long tid = Thread.currentThread().getId();
		String colMessageId = pid + "-" + tid + "-" + levelChar(level) + "-" + tag;

		// The logType != 0 test is already implied by the other three; any other type adds no
		// field.
		if (logType != 0 && (logType == 1 || logType == 3 || logType == 2))
		{
			json.put("f", getLogTypeCode(logType));
		}

		json.put("c", colMessageId);
		if (!StringUtils.isNullOrEmpty(correlationId))
		{
			json.put("t", correlationId);
		}

		json.put("l", msg);

		return json;
	}

	private static void openLogFiles()
	{
		String basePath = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
		// Always makes the primary name current again, unlike initLogFiles, which picks the newer
		// file.
		primaryLogFile = new RecursiveFile(basePath + File.separator + primaryLogFileName);
		secondaryLogFile = new RecursiveFile(basePath + File.separator + secondaryLogFileName);

		try
		{
			logWriter = new PrintWriter(new FileWriter(primaryLogFile, true));
		}
		catch (IOException e)
		{
			Logger2.e(OMLOG + ".Log", e.getMessage());
		}
	}

	private static void openTroubleshootLogFiles()
	{
		String basePath = appContext.getDir("LOG", Context.MODE_PRIVATE).getAbsolutePath();
		troubleshootFile = new RecursiveFile(basePath + File.separator + troubleshootPrimaryFileName);
		troubleshootBackupFile = new RecursiveFile(basePath + File.separator + troubleshootSecondaryFileName);

		try
		{
			troubleshootWriter = new PrintWriter(new FileWriter(troubleshootFile, true));
		}
		catch (IOException e)
		{
			Logger2.e(OMLOG + ".Log", e.getMessage());
		}
	}

	private static void renameFile(String fromFilePath, String toFilePath)
	{
		File f = new File(fromFilePath);

		if (f.exists())
		{
			File closeFile = new File(toFilePath);
			f.renameTo(closeFile);
			// The delete after renameTo clears the old path whichever way the rename went.
			f.delete();
		}
	}

	private static void renameLogFile(String basePath, String src, String dest)
	{
		renameFile(basePath + File.separator + src, basePath + File.separator + dest);
	}

	/**
	 * Types 1, 2 and 3 map to E, H and C. buildLogEntry only calls this for those three types, so
	 * '?' is never written.
	 */
	private static String getLogTypeCode(int logType)
	{
		switch (logType)
		{
		case 2:
			return "H";

		case 3:
			return "C";

		case 1:
			return "E";

		default:
			return "?";
		}
	}

	private synchronized static void rotateLogIfNeeded() throws IOException
	{
		// log rotation only checked every 100 lines
		if (++logLineCount % 100 == 0)
		{
			logWriter.flush();

			if (primaryLogFile.length() > 2000000L)
			{
				logWriter.close();
				RecursiveFile tmp = primaryLogFile;
				primaryLogFile = secondaryLogFile;
				secondaryLogFile = tmp;
				logWriter = new PrintWriter(new FileWriter(primaryLogFile, false));
			}
		}
	}

	/**
	 * Same scheme as rotateLogIfNeeded with a 1,000,000-byte limit; called from logTS.
	 */
	private static void rotateTroubleshootLogIfNeeded() throws IOException
	{
		// log rotation only checked every 100 lines
		if (++troubleshootLineCount % 100 == 0)
		{
			troubleshootWriter.flush();

			if (troubleshootFile.length() > 1000000L)
			{
				troubleshootWriter.close();
				RecursiveFile tmp = troubleshootFile;
				troubleshootFile = troubleshootBackupFile;
				troubleshootBackupFile = tmp;
				troubleshootWriter = new PrintWriter(new FileWriter(troubleshootFile, false));
			}
		}
	}

	public static void setLogLevel(int level)
	{
		// The new level takes effect before the confirmation line is logged at INFO, so that line
		// is dropped when the level is above INFO.
		logLevel = level;
		Logger2.i(OMLOG + ".Log", "setting log level to " + Integer.toString(logLevel));

		// Only VERBOSE creates a TextToSpeech engine; any other level shuts down an existing one.
		if (logLevel == Log.VERBOSE)
		{
			tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int code)
				{
					// Pitch and speech rate are set only after the engine reports successful
					// initialisation.
					if (code == TextToSpeech.SUCCESS)
					{
						tts.setPitch((float) 1.2);
						tts.setSpeechRate((float) 0.8);
					}
				}
			});
		}
		else if (tts != null)
		{
			tts.shutdown();
		}
	}

	public static void v(String tag, Object... str)
	{
		Logger2.log(Log.VERBOSE, tag, "", str);
	}

	public static void w(String tag, Object... str)
	{
		Logger2.log(Log.WARN, tag, "", str);

	}

	/**
	 * Long-name aliases that delegate to the one-letter methods.
	 */
	public static void debug(String tag, Object... str)
	{
		d(tag, str);
	}

	public static void info(String tag, Object... str)
	{
		i(tag, str);
	}

	public static void infoFiltered(int logType, String tag, Object... str)
	{
		i(logType, tag, str);
	}

	public static void error(String tag, Object... str)
	{
		e(tag, str);
	}

	public static void warn(String tag, Object... str)
	{
		w(tag, str);
	}

	public static void verbose(String tag, Object... str)
	{
		v(tag, str);
	}

	/**
	 * Logs diagnostic data at info level to the troubleshoot log only.
	 * 
	 * @param tag
	 * @param str
	 */
	public static void logDiagInfo(String tag, Object... str)
	{
		// With dualPrint false, the message goes only to the troubleshoot log, and only when that
		// writer was opened.
		logTS(Log.INFO, false, tag, "", getConcatenatedString(str));
	}

	// logs to the troubleshoot log and the standard log
	public static void logDiagInfoEx(String tag, Object... str)
	{
		logTS(Log.INFO, true, tag, "", getConcatenatedString(str));
	}

	/**
	 * Logs the concatenated objects at the given level.
	 * 
	 * @param logLevel
	 * @param str
	 */
	public static void logEx(int logLevel, String tag, Object... str)
	{
		// Concatenates here, so log receives one string and concatenates it again, adding one more
		// trailing space.
		log(logLevel, tag, "", getConcatenatedString(str));
	}

	public synchronized static void logTS(int level, boolean dualPrint, String tag, String correlationId, String msg)
	{
		logTS(level, dualPrint, tag, correlationId, msg, 0);
	}

	/**
	 * When dualPrint is set, the standard log is written first, even if the troubleshoot writer is
	 * absent. Each troubleshoot entry ends in a comma, so the file reads as a comma-separated run
	 * of JSON objects.
	 */
	public synchronized static void logTS(int level, boolean dualPrint, String tag, String correlationId, String msg, int logType)
	{
		try
		{
			// Log to the standard logs as well
			if (dualPrint)
				log(level, tag, "", msg);

			// Without an open troubleshoot writer, nothing further happens, not even the logcat
			// echo below.
			if (!isLoggable(level) || troubleshootWriter == null)
				return;

			if (msg == null)
				msg = "";

			Log.println(level, tag, msg);

			Date now = new Date();
			JSONObject json = buildLogEntry(level, tag, msg, correlationId, now, logType);

			if (troubleshootWriter != null)
			{
				troubleshootWriter.println(json.toString() + ",");
				rotateTroubleshootLogIfNeeded();
			}
		}
		catch (Exception e)
		{
			// Make sure to log the thread id in the exception.
			long threadId = Thread.currentThread().getId();
			String errmsg = tag + "(" + threadId + ") log exception " + e.getMessage();
			Log.println(level, OMLOG, errmsg);
		}
	}
}
