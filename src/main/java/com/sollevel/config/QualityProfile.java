/*
 * Holds what ConnectionsProfilerParser builds: application entries, score ranges, weighted metric
 * params, and separate TestParams for the full, mini and manual speed tests.
 */
package com.sollevel.config;

import java.util.ArrayList;

/** Quality Profile holds all relevant information of Quality profile of connections profiler */
public class QualityProfile {
	
	/**
	 * Protected so the parser in the same package can assign these directly; each stays null until
	 * its test element is parsed.
	 */
	protected TestParams fullTestParams;
	protected TestParams miniTestParams;
	protected TestParams manualTestParams;
	/**
	 * The getters return these lists themselves, which is how the parser appends entries to them.
	 */
	private ArrayList<RetryScheduler> applicationList = new ArrayList<RetryScheduler>();
	private ArrayList<ScoreRange> rangeList = new ArrayList<ScoreRange>();
	private ArrayList<MetricWeight> paramList = new ArrayList<MetricWeight>();
	
	public ArrayList<RetryScheduler> getApplicationList() {
		return applicationList;
	}
	
	public TestParams getFullTestParams() {
		return fullTestParams;
	}
	
	public TestParams getManualTestParams() {
		return manualTestParams;
	}
	
	public TestParams getMiniTestParams() {
		return miniTestParams;
	}
	
	public ArrayList<MetricWeight> getParamList() {
		return paramList;
	}
	
	public ArrayList<ScoreRange> getRangeList() {
		return rangeList;
	}
}
