/*
 * Holds every figure from one speed test run: the latency fields it inherits plus download and
 * upload byte counts, times in nanoseconds, live and average rates, and a quality grade.
 * TestListener fills it, and the getters convert times to milliseconds and rates into bits by
 * multiplying by Byte.SIZE (8). Instances order by average round-trip time.
 */
package com.fendatro.smartconnect.latency;

import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to store statistics of all test result
 *
 */
public class SpeedTestStats extends LatencyTestStats implements Comparable<SpeedTestStats>
{
	public enum Quality { FAIR, GOOD, VERY_GOOD, EXCELLENT }
	private static String TAG = "SMCSpeedTestStats";

	/**
	 * Live rates are updated during progress callbacks; the average rates are set as transfers
	 * finish.
	 */
	protected double downloadRate;
	protected int maxDownloadProgress;
	protected double averageDownloadRate;
	protected double uploadRate;
	protected int maxUploadProgress;
	protected double averageUploadRate;
	protected long downloadDataBytes;
	protected long downloadBytesProgress;
	/**
	 * Approximate wall time of the download stage, built from per-round averages of the parallel
	 * downloads.
	 */
	protected long downloadTimeNanos;
	protected long downloadTimeProgressNanos;
	protected long uploadDataBytes;
	protected long uploadTimeNanos;
	protected URL uploadServer;
	protected Quality quality;

	SpeedTestStats(String state)
	{
		super(state);
		downloadRate = 0;
		maxDownloadProgress = 0;
		averageDownloadRate =0;
		uploadRate = 0;
		maxUploadProgress = 0;
		averageUploadRate = 0;
		downloadDataBytes = 0;
		downloadTimeNanos = 0;
		uploadDataBytes = 0;
		uploadTimeNanos = 0;
		// Quality starts at FAIR until an evaluator assigns a grade.
		quality = Quality.FAIR;
	}
	
	/**
	 * Equal objects compare as 0, otherwise the lower averageRttTime sorts first. Distinct objects
	 * with the same average RTT also give 0.
	 */
	public int compareTo(SpeedTestStats other)
	{
	    if (this.equals(other))
	    {
	    	return(0);
	    }
	    else if (this.averageRttTime < other.averageRttTime)
	    {
	    	return(-1);
	    } else if (this.averageRttTime > other.averageRttTime)
	    {
	    	return(1);
	    }
	    return(0);
	}

	public String getState()
	{
		return state;
	}

	/**
	 * Multiplies the stored rate by 8, e.g. 2.5 becomes 20.0, moving it from bytes to bits.
	 */
	public double getAverageDownloadRate() {
		return averageDownloadRate*Byte.SIZE;
	}

	public double getAverageUploadRate() {
		return averageUploadRate*Byte.SIZE;
	}

	public long getDownloadDataBytes() {
		return downloadDataBytes;
	}

	/**
	 * Truncates toward zero, so 1999999 ns gives 1 ms.
	 */
	public long getDownloadTimeTaken() {
		// in ms
		return TimeUnit.NANOSECONDS.toMillis(downloadTimeNanos);
	}

	public long getUploadDataBytes() {
		return uploadDataBytes;
	}

	public long getUploadTimeTaken() {
		//in ms
		return TimeUnit.NANOSECONDS.toMillis(uploadTimeNanos);
	}

	public URL getLatencyServer() {
		return latencyServer;
	}

	/**
	 * Data sizes are also multiplied by 8, so they are shown in bits. Any exception while building
	 * the text yields an empty string.
	 */
	public String toString()
	{
		String output = "";
		try{
			output = "--- " +
					((latencyServer != null)?StringUtils.null2Empty(latencyServer.getHost()):"") +
					" statistics --- " +
					Integer.toString(packetsSent) + " packets transmitted, " +
					Integer.toString(packetsReceived) + " packets received, " +
					Integer.toString(packetLossPercentage) + "% packet loss, time " +
					Integer.toString(pingCount) + "ms round-trip Time(RTT): min/avg/max " +
					Float.toString(latency) + "/" +
					Float.toString(averageRttTime) + "/" +
					Float.toString(maxRttTime) +

                    //dl/ul rate
					" download/upload rate: " +
					Double.toString(averageDownloadRate*Byte.SIZE) +
					"/" +
					Double.toString(averageUploadRate*Byte.SIZE) +

                    // dl/ul data
					" download/upload data" +
					Long.toString(downloadDataBytes*Byte.SIZE) +
					"/" + Long.toString(uploadDataBytes*Byte.SIZE);
		}catch(Exception e){
			if(e != null){
				Logger2.error(TAG, "Exception: ", e.getMessage());
			}
		}

		return output;
	}
	
}
