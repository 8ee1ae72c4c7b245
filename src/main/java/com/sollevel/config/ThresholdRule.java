/*
 * Holds a minimum threshold, its score and a measure unit, and orders rules by score.
 */
package com.sollevel.config;

import com.sollevel.config.ConnectionsProfilerParser.MeasureUnit;

/**
 * Represents a measure unit, threshold and score. 
 */
public class ThresholdRule implements Comparable<ThresholdRule>{
	private float minThreshold;
	private int minScore;
	private MeasureUnit unit;

	ThresholdRule(float min, int score, MeasureUnit measureUnit) {
		this.minThreshold = min;
		this.minScore = score;
		this.unit = measureUnit;
	}

	/**
	 * Only minScore decides the order: scores 10 and 20 give -1, and two rules with equal scores
	 * compare as 0 even when their thresholds or units differ.
	 */
	@Override
	public int compareTo(ThresholdRule another) {
		if (this.equals(another)){
			return 0;
		}
		else if (this.minScore < another.minScore) {
			return -1;
		}
		else if (this.minScore > another.minScore) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public int getMinScore() {
		return minScore;
	}

	public float getMinThreshold() {
		return minThreshold;
	}

	public MeasureUnit getUnit() {
		return unit;
	}
}
