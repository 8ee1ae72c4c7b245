package com.fendatro.smartconnect.latency;

import com.sollevel.config.ConnectionsProfilerParser;
import com.sollevel.config.MetricWeight;
import com.sollevel.config.ScoreRange;
import com.sollevel.config.ThresholdRule;
import com.sollevel.device.Logger2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Score generation algorithm based on metrics as defined in Connections profiler quality profile configuration object
 */
public class ConnectionQualityEvaluator
{
    private static String logTag = "OM.ConnectionQualityEvaluate";
    private ConnectionsProfilerParser config;

    /**
     * @param configInput the profiler configuration object
     */
    public ConnectionQualityEvaluator(ConnectionsProfilerParser configInput)
    {
        this.config = configInput;
    }

    /**
     * @param metricT the metric type
     * @param value the average value of metric
     * @return the weighted score of metric
     */
    private float weightedScore(MetricWeight.MetricType metricT, double value)
    {
        // The grade score is multiplied by the configured weight; computeScore later divides by
        // the sum of all weights.
        float score = gradeScore(metricT, value);
        score *= config.getParameter(metricT).getWeight();
        Logger2.debug(logTag, metricT.toString(), "weight score: ", Float.toString(score));
        return score;
    }

    /**
     * Compute quality score based on equation below: score = (v1*w1+v2*w2+v3*w3+v4*w4) /(w1+w2+w3+w4)
     * 
     * @param stats SpeedTestStats with average values of metrics
     * @return quality score
     */
    private int computeScore(SpeedTestStats stats)
    {
        if (stats == null)
        {
            Logger2.error(logTag, "stats instance is null");
            return 0;
        }

        double dnSpeed = stats.getAverageDownloadRate();
        double upSpeed = stats.getAverageUploadRate();
        // Multiplying by 0.125 divides the rates by 8, so a rate of 8000 becomes 1000 before it is
        // compared with the thresholds.
        dnSpeed *= 0.125d;
        upSpeed *= 0.125d;

        float latency = stats.getAverageRttTime();// milliSec
        int packetloss = stats.getPacketLossPercentage();

        float dlScore = weightedScore(MetricWeight.MetricType.DOWNLOAD, dnSpeed);
        float ulScore = weightedScore(MetricWeight.MetricType.UPLOAD, upSpeed);
        float rttScore = weightedScore(MetricWeight.MetricType.LATENCY, latency);
        float packetScore = weightedScore(MetricWeight.MetricType.PACKETLOSS, packetloss);
        float totalScore = dlScore + ulScore + rttScore + packetScore;
        // If all four weights sum to zero, the float division yields NaN or Infinity, and the int
        // cast turns that into 0 or Integer.MAX_VALUE.
        totalScore /=
                (getWeight(MetricWeight.MetricType.DOWNLOAD) + getWeight(MetricWeight.MetricType.LATENCY)
                        + getWeight(MetricWeight.MetricType.UPLOAD) + getWeight(MetricWeight.MetricType.PACKETLOSS));

        return (int) totalScore;
    }

    /**
     * get rate score based on the grade of thresholds defined in the configuration object
     * 
     * @param metricT the metric type
     * @param value the metric value
     * @return the score of the first threshold reached, or 0
     */
    private int gradeScore(MetricWeight.MetricType metricT, double value)
    {
        int gradeScore = 0;
        ArrayList<ThresholdRule> gradeList = config.getParameter(metricT).getGradeList();
        // Only download and upload lists are sorted descending, so the first threshold matched is
        // the highest one reached; latency and packet loss are checked in their configured order.
        if ((metricT == MetricWeight.MetricType.DOWNLOAD) || (metricT == MetricWeight.MetricType.UPLOAD))
        {
            // descending
            Collections.sort(gradeList, Collections.reverseOrder());
        }
        for (int i = 0; i < gradeList.size(); i++)
        {
            ThresholdRule rule = gradeList.get(i);
            ConnectionsProfilerParser.MeasureUnit unit = rule.getUnit();
            float thresh = rule.getMinThreshold();
            if (unit == ConnectionsProfilerParser.MeasureUnit.MEGABITSPERSEC)
            {
                // A megabit threshold is scaled by 1024 * 1024 / 8 = 131072, so 1 becomes 131072
                // before the comparison.
                thresh *= (1024 * 1024 / 8f);
            }
            // If no threshold is reached, the grade score stays 0.
            if (value >= thresh)
            {
                gradeScore = rule.getMinScore();
                break;
            }
        }
        Logger2.info(logTag, metricT.toString(), "Score:", Long.toString(gradeScore));
        return gradeScore;
    }

    /**
     * access the quality profile from configuration object and decide the connection quality type (Excellent, Good, and
     * Fair)
     * 
     * @param stats the speedtest statistics
     * @return the connection quality: Excellent | Very Good | Good | Fair.
     */
    public SpeedTestStats.Quality getQualityType(SpeedTestStats stats)
    {
        SpeedTestStats.Quality quality = SpeedTestStats.Quality.FAIR;
        int score = computeScore(stats);
        String rangeKey = null;
        ArrayList<ScoreRange> rangeList = config.getQualityProfile().getRangeList();
        // Ranges are sorted descending, and the last one, the lowest, is the default when no
        // minimum is reached; an empty list throws IndexOutOfBoundsException here.
        Collections.sort(rangeList, Collections.reverseOrder());
        rangeKey = rangeList.get(rangeList.size() - 1).getRangeValue();
        for (int i = 0; i < rangeList.size(); i++)
        {
            if (score >= rangeList.get(i).getMinimumScore())
            {
                rangeKey = rangeList.get(i).getRangeValue();
                break;
            }
        }
        Logger2.info(logTag, "connection quality:", rangeKey);
        // The range names map one step down: "Excellent" to EXCELLENT, "Good" to VERY_GOOD, "Fair"
        // to GOOD, and any other name to FAIR.
        if (rangeKey.equalsIgnoreCase("Excellent"))
        {
            quality = SpeedTestStats.Quality.EXCELLENT;
        }
        else if (rangeKey.equalsIgnoreCase("Good"))
        {
            quality = SpeedTestStats.Quality.VERY_GOOD;
        }
        else if (rangeKey.equalsIgnoreCase("Fair"))
        {
            quality = SpeedTestStats.Quality.GOOD;
        }

        return quality;
    }

    /**
     * @param metricT the metric t
     * @return the weight of metric
     */
    public float getWeight(MetricWeight.MetricType metricT)
    {
        return config.getParameter(metricT).getWeight();
    }
}
