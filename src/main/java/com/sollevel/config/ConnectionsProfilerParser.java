/*
 * Builds a QualityProfile and two server URL lists from ConnectionsProfiler XML pull events, one
 * processXml call per event. Start tags are read for their attributes: each Application becomes a
 * RetryScheduler, each Range Value a ScoreRange, and each Server a URL. Each Param creates
 * currentParam, and its Grade children append ThresholdRules to it. The Param joins the profile
 * only when its Grades element ends. Test elements create TestParams on their start tag and
 * receive their download resource from the element text on the end tag. Times are parsed as
 * HH:mm:ss into milliseconds, and rates and sizes are converted to bytes.
 */
package com.sollevel.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.sollevel.config.MetricWeight.MetricType;
import com.sollevel.device.Logger2;
import com.sollevel.device.NumberParser;
import com.sollevel.device.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the ConnectionsProfiler XML file: the quality profile (applications,
 * score ranges, graded parameters) and the speed test configuration.
 */
public class ConnectionsProfilerParser extends BaseXmlParser {
	/**
	 * Holds the name and type of the policy file this parser reads.
	 */
	public static final PolicyFileName log = new PolicyFileName(
			"ConnectionsProfiler", "XML");
	
	// enumeration utilized in ConnectionsProfilerParser
	public enum MeasureUnit { 
		NONE, 
		MEGABITSPERSEC,			// Mbps
		MILLISEC, 				// milliseconds
		PERCENT 
	};
	
	public enum ApplicationType {
		NONE, 
		EMAIL, 
		WEBBROWSING, 
		VOICE, 
		VIDEO
	};
	
	public enum TestType {
		Auto,
		Manual,
		Mini,
		Full
	};

	/**
	 * Entries are only appended during parsing and never cleared in this class, so parsing twice
	 * into one instance accumulates duplicates.
	 */
	QualityProfile qualityProfile = new QualityProfile(); 
	/**
	 * Set on each Param start and filled by the Grade elements that follow; it is added to the
	 * profile's param list at the Grades end tag.
	 */
	private MetricWeight currentParam = null;
	
	private boolean enableManualTest;
	private ArrayList<URL> downloadServers = new ArrayList<URL>();
	private ArrayList<URL> uploadServers = new ArrayList<URL>();
	
	private final String rootTag = "ConnectionsProfiler";
	private final String monitorQualityTag = "MonitorQuality";
	private final String enableManualTestAttr = "EnableManualTest";
	private final String propertiesTag = "ProfilerProperties";
	private final String qualityTag = "Quality";
	private final String applicationsTag = "Applications";
	private final String applicationTag = "Application";
	private final String typeAttr = "Type";
	private final String minDownloadAttr = "MinDownloadKilobitsPerSecond";
	private final String minUploadAttr = "MinUploadKilobitsPerSecond";
	private final String maxPacketLossAttr = "MaxPktLossPercent";
	private final String maxLatencyAttr = "MaxLatencyMS";
	private final String rangeTag = "Range";
	private final String valueTag = "Value";
	private final String minScoreAttr = "MinScore";
	private final String paramsTag = "Params";
	private final String paramTag = "Param";
	private final String gradesTag = "Grades";
	private final String gradeTag = "Grade";
	private final String scoreAttr = "Score";
	private final String unitAttr = "Unit";
	private final String weightAttr = "Weight";
	private final String minThresholdAttr = "MinThreshold";
	private final String speedTestTag = "SpeedTestConfig";
	private final String providersTag = "Providers";
	private final String httpTag = "HTTP";
	private final String downloadServersTag = "DownloadServers";
	private final String serverTag = "Server";
	private final String urlAttr = "URL";
	private final String uploadServersTag = "UploadServers";
	private final String autoTestTag = "AutoTest";
	private final String manualTestTag = "ManualTest";
	private final String miniTestTag = "MiniTest";
	private final String fullTestTag = "FullTest";
	private final String maxDownloadTimeAttr = "MaxDownloadTime";
	private final String maxUploadTimeAttr = "MaxUploadTime";
	private final String downloadSizeAttr = "DownloadSizeMB";
	private final String uploadSizeAttr = "UploadSizeMB";
	
	private final String monitorQualityPath [] =	{ rootTag, monitorQualityTag };
	private final String applicationPath [] = { rootTag, propertiesTag, qualityTag, applicationsTag, applicationTag };
	private final String rangePath [] = { rootTag, propertiesTag, qualityTag, rangeTag, valueTag };
	private final String paramPath [] = { rootTag, propertiesTag, qualityTag, paramsTag, paramTag };
	private final String gradesPath [] = { rootTag, propertiesTag, qualityTag, paramsTag, paramTag, gradesTag };
	private final String gradePath [] = { rootTag, propertiesTag, qualityTag, paramsTag, paramTag, gradesTag, gradeTag };
	private final String downloadServerPath [] = { rootTag, propertiesTag, speedTestTag, providersTag, httpTag, downloadServersTag, serverTag };
	private final String uploadServerPath [] = { rootTag, propertiesTag, speedTestTag, providersTag, httpTag, uploadServersTag, serverTag };
	private final String manualTestPath [] = { rootTag, propertiesTag, speedTestTag, providersTag, httpTag, manualTestTag };
	private final String miniTestPath [] = { rootTag, propertiesTag, speedTestTag, providersTag, httpTag, miniTestTag };
	private final String fullTestPath [] = { rootTag, propertiesTag, speedTestTag, providersTag, httpTag, fullTestTag };
	
	public ConnectionsProfilerParser() {
		super();
	}
	
	/**
	 * For example, 5 gives 5 * 1024 * 1024 = 5,242,880; the int result wraps for inputs of 2048 or
	 * more.
	 */
	private int megabytesToBytes(int megabytes) {
		return megabytes * 1024 * 1024;
	}
	
	/**
	 * Treats a kilobit as 1024 bits and uses integer division. For example, 512 gives 512 * 1024 /
	 * 8 = 65,536, and 1 gives 128.
	 */
	private int kilobitsToBytes(int kilobits) {
		return kilobits * 1024 / 8;
	}
	
	/**
	 * Parses only time-of-day fields in UTC, so the date defaults to the epoch and getTime()
	 * yields the duration. For example, "00:01:30" gives 90,000 ms. A parse failure or an
	 * IllegalArgumentException is logged and returns -1.
	 */
	private long parseTime(String timeString) {
		long time = -1;
		
		try {
			SimpleDateFormat parserSDF = new SimpleDateFormat("HH:mm:ss", Locale.US);
			parserSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = null;
			try {
			 date = parserSDF.parse(timeString);
			 time = date.getTime();
			  } catch (ParseException e) {
				Logger2.error("OM.ConnectionProfiler", "Exception: ", e.getMessage());
			  }
		} catch (IllegalArgumentException ie) {
			Logger2.info("OM.ConnectionProfiler", "IllegalArgumentException: ", ie.getMessage());
		}
		
		return time;
	}
	
	/**
	 * A missing or empty attribute gives -1, the same value as a parse failure. The three-argument
	 * constructor leaves both sizes at 0.
	 */
	private TestParams parseTestParams(XmlPullParser xpp, TestType testType) {
		long maxDownloadTime;
		String downloadTime = getAttributeValue(xpp, maxDownloadTimeAttr);
		if(!StringUtils.isNullOrEmpty(downloadTime))
			maxDownloadTime = parseTime(downloadTime);
		else
			maxDownloadTime = -1;
		
		long maxUploadTime;
		String uploadTime = getAttributeValue(xpp, maxUploadTimeAttr);
		if(!StringUtils.isNullOrEmpty(uploadTime))
			maxUploadTime = parseTime(uploadTime);
		else
			maxUploadTime = -1;
		
		return new TestParams(testType, maxDownloadTime, maxUploadTime);
	}
	
	/** Retrieves the value of the attribute with name attrName */
	public String getAttributeValue(XmlPullParser xpp, String attrName) {
		return xpp.getAttributeValue(null, attrName);
	}
	
	public ArrayList<URL> getDownloadServerList() {
		return downloadServers;
	}
	
	/**
	 * Linear search that returns the first param with the given type, or null if none was parsed.
	 */
	public MetricWeight getParameter(MetricType metric) {
		for (MetricWeight param: qualityProfile.getParamList())
			if (metric == param.getType())
				return param;
		return null;
	}
	
	public QualityProfile getQualityProfile() {
		return qualityProfile;
	}
	
	public ArrayList<URL> getUploadServerList() {
		return uploadServers;
	}
	
	@Override
	protected boolean processXml(XmlPullParser parser) throws XmlPullParserException {
		switch (parser.getEventType()) {
			case XmlPullParser.START_TAG:
				if(isCurrentPath(monitorQualityPath)) {
					String enabled = parser.getAttributeValue(null, enableManualTestAttr);
					// Any value other than "no" (any case) enables manual tests; a missing
					// attribute also enables them.
					enableManualTest = !"no".equalsIgnoreCase(enabled);
				}
				else if(isCurrentPath(applicationPath)) {	
					// The type is compared case-insensitively with the enum names, so
					// "WebBrowsing" maps to WEBBROWSING; any unmatched value stays NONE.
					String type = getAttributeValue(parser, typeAttr);
					ApplicationType application = ApplicationType.NONE;
					String email = ApplicationType.EMAIL.toString();
					String video = ApplicationType.VIDEO.toString();
					String voice = ApplicationType.VOICE.toString();
					String webBrowsing = ApplicationType.WEBBROWSING.toString();
					
					if(type.equalsIgnoreCase(email))
						application = ApplicationType.EMAIL;
					else if(type.equalsIgnoreCase(video))
						application = ApplicationType.VIDEO;
					else if(type.equalsIgnoreCase(voice))
						application = ApplicationType.VOICE;
					else if(type.equalsIgnoreCase(webBrowsing))
						application = ApplicationType.WEBBROWSING;
					
					String minDownloadRate = getAttributeValue(parser, minDownloadAttr);
					String minUploadRate = getAttributeValue(parser, minUploadAttr);
					String maxPacketLoss = getAttributeValue(parser, maxPacketLossAttr);
					String maxLatency = getAttributeValue(parser, maxLatencyAttr);
					
					// Absent attributes keep RetryScheduler.unsetValue. The download rate is
					// checked only for null, while the other three also skip empty strings.
					int downloadRate = RetryScheduler.unsetValue;
					if(minDownloadRate != null) {
						downloadRate = NumberParser.getInteger(minDownloadRate);
						// For example, MinDownloadKilobitsPerSecond="512" is stored as 65,536.
						downloadRate = kilobitsToBytes(downloadRate);
					}
					
					int uploadRate = RetryScheduler.unsetValue;
					if(!StringUtils.isNullOrEmpty(minUploadRate)) {
						uploadRate = NumberParser.getInteger(minUploadRate);
						uploadRate = kilobitsToBytes(uploadRate);
					}
					
					int packetLoss = RetryScheduler.unsetValue;
					if(!StringUtils.isNullOrEmpty(maxPacketLoss))
						packetLoss = NumberParser.getInteger(maxPacketLoss);
					
					int latency = RetryScheduler.unsetValue;
					if(!StringUtils.isNullOrEmpty(maxLatency))
						latency = NumberParser.getInteger(maxLatency);
					
					// Arguments are passed in the order application, latency, download, upload,
					// packet loss, which differs from the order the attributes are read.
					RetryScheduler applicationRetrySchedule = new RetryScheduler(application, latency, 
							downloadRate, uploadRate, packetLoss);
					qualityProfile.getApplicationList().add(applicationRetrySchedule);
					return true;
				}
				else if(isCurrentPath(rangePath)) {
					// The range type is kept as the raw attribute string; only the minimum score
					// is converted to a number.
					String type = getAttributeValue(parser, typeAttr);
					
					String minScoreString = getAttributeValue(parser, minScoreAttr);
					int minScore = NumberParser.getInteger(minScoreString);
					
					ScoreRange value = new ScoreRange(type, minScore);
					qualityProfile.getRangeList().add(value);
					return true;
				}
				else if(isCurrentPath(paramPath)) {
					String type = getAttributeValue(parser, typeAttr);
					
					String weightStr = getAttributeValue(parser, weightAttr);
					float weight = NumberParser.getFloat(weightStr);
					
					MetricType metricType = MetricType.NONE;
					String download = MetricType.DOWNLOAD.toString();
					String upload = MetricType.UPLOAD.toString();
					String latency = MetricType.LATENCY.toString();
					String packetLoss = MetricType.PACKETLOSS.toString();
					
					if(type.equalsIgnoreCase(download))
						metricType = MetricType.DOWNLOAD;
					else if(type.equalsIgnoreCase(upload))
						metricType = MetricType.UPLOAD;
					else if(type.equalsIgnoreCase(latency))
						metricType = MetricType.LATENCY;
					else if(type.equalsIgnoreCase(packetLoss))
						metricType = MetricType.PACKETLOSS;
					
					// The new param is not added to the list yet; that happens when its Grades
					// element closes.
					currentParam = new MetricWeight(metricType, weight);
				}
				else if(isCurrentPath(gradePath)) {
					// Grades append to the param created by the most recent Param start, so a
					// Grade must follow its Param in the document.
					String minThresholdStr = getAttributeValue(parser, minThresholdAttr);
					String scoreStr = getAttributeValue(parser, scoreAttr);
					String unitStr = getAttributeValue(parser, unitAttr);
					
					float threshold = NumberParser.getFloat(minThresholdStr);
					int score = NumberParser.getInteger(scoreStr);
					MeasureUnit unit = MeasureUnit.NONE;
					
					// Case-insensitive matching, so Unit="MegabitsPerSecond" maps to
					// MEGABITSPERSEC; any other unit stays NONE.
					if(unitStr.equalsIgnoreCase("MEGABITSPERSECOND"))
						unit = MeasureUnit.MEGABITSPERSEC;
					else if(unitStr.equalsIgnoreCase("ms"))
						unit = MeasureUnit.MILLISEC;
					else if(unitStr.equalsIgnoreCase("PERCENT"))
						unit = MeasureUnit.PERCENT;
					
					ThresholdRule thresholdRule = new ThresholdRule(threshold, score, unit);
					currentParam.getGradeList().add(thresholdRule);
					return true;
				}
				else if(isCurrentPath(downloadServerPath)) {
					// A malformed URL is logged and skipped, and parsing continues with the next
					// element.
					String server = getAttributeValue(parser, urlAttr);
					try {
						URL serverURL = new URL(server);
						downloadServers.add(serverURL);
					} catch(MalformedURLException e) {
						Logger2.error("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
					}
				}
				else if(isCurrentPath(uploadServerPath)) {
					String server = getAttributeValue(parser, urlAttr);
					try {
						URL serverURL = new URL(server);
						uploadServers.add(serverURL);
					} catch(MalformedURLException e) {
						Logger2.error("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
					}
				}
				else if(isCurrentPath(manualTestPath)) {
					// Times are handled the same way as in parseTestParams, but the manual test
					// also reads download and upload sizes in megabytes.
					long maxDownloadTime;
					String downloadTime = getAttributeValue(parser, maxDownloadTimeAttr);
					if(!StringUtils.isNullOrEmpty(downloadTime))
						maxDownloadTime = parseTime(downloadTime);
					else
						maxDownloadTime = -1;
					
					long maxUploadTime;
					String uploadTime = getAttributeValue(parser, maxUploadTimeAttr);
					if(!StringUtils.isNullOrEmpty(uploadTime))
						maxUploadTime = parseTime(uploadTime);
					else
						maxUploadTime = -1;
					
					// A missing size gives -1; a present size is converted to bytes, so "2"
					// becomes 2,097,152.
					int downloadSize;
					String downloadSizeStr = getAttributeValue(parser, downloadSizeAttr);
					if(!StringUtils.isNullOrEmpty(downloadSizeStr)) {
						downloadSize = NumberParser.getInteger(downloadSizeStr);
						downloadSize = megabytesToBytes(downloadSize);
					}
					else
						downloadSize = -1;
					
					int uploadSize;
					String uploadSizeStr = getAttributeValue(parser, uploadSizeAttr);
					if(!StringUtils.isNullOrEmpty(uploadSizeStr)) {
						uploadSize = NumberParser.getInteger(uploadSizeStr);
						uploadSize = megabytesToBytes(uploadSize);
					}
					else
						uploadSize = -1;
					
					// Replaces any manual test params created by an earlier ManualTest element.
					qualityProfile.manualTestParams = new TestParams(TestType.Manual, maxDownloadTime, 
							maxUploadTime, downloadSize, uploadSize);
					return true;
				}
				else if(isCurrentPath(miniTestPath)) {
					qualityProfile.miniTestParams = parseTestParams(parser, TestType.Mini);
					return true;
				}
				else if(isCurrentPath(fullTestPath)) {
					qualityProfile.fullTestParams = parseTestParams(parser, TestType.Full);
				}
				break;
			case XmlPullParser.END_TAG:
				// The element text becomes the download resource of the object created at the
				// matching start tag.
				if(isCurrentPath(manualTestPath)) {
					qualityProfile.manualTestParams.setDownloadResource(getText());
					return true;
				}
				else if(isCurrentPath(gradesPath)) {
					// A Param that has no Grades element is never added to the param list.
					qualityProfile.getParamList().add(currentParam);
					return true;
				}
				else if(isCurrentPath(miniTestPath)) {
					qualityProfile.miniTestParams.setDownloadResource(getText());
					return true;
				}
				else if(isCurrentPath(fullTestPath)) {
					qualityProfile.fullTestParams.setDownloadResource(getText());
				}
				break;
			// Every event type returns true, whether it is handled or not.
			default:
				return true;
		}
		return true;
	}
}
