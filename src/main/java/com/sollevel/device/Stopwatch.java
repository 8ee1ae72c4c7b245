/*
 * Measures the time between start and stop with System.nanoTime, and reports whole seconds.
 */
package com.sollevel.device;

import java.util.concurrent.TimeUnit;

/**
 * This class operates like a simple stopwatch. You can use it to establish the elapsed time between
 * two points in your application. To use it, just start it with {@link #start()}, and then stop
 * it with {@link #stop()}. Then call {@link #getElapsedTimeSecs()} to see the number of seconds
 * that elapsed between the two calls.
 */
public class Stopwatch {

	private long startNanos;
	private long stopNanos;
	private long elapsedNanos;
	private boolean running;

	/**
	 * @return the number of seconds between calls to {@link #start()} and {@link #stop()}.
	 */
	public long getElapsedTimeSecs() {
		// While the stopwatch runs, time is measured up to now. toSeconds truncates, so
		// 2,900,000,000 ns gives 2.
		long timeNanos = (running ? System.nanoTime() : stopNanos) - startNanos;
		return TimeUnit.NANOSECONDS.toSeconds(elapsedNanos = timeNanos);
	}

	/**
	 * Starts the stopwatch.
	 */
	public synchronized void start() {
		startNanos = System.nanoTime();
		running = true;
	}

	/**
	 * Stops a previously started stopwatch and stores the elapsed time (see {@link #getElapsedTimeSecs()}).
	 */
	public synchronized void stop() {
		stopNanos = System.nanoTime();
		running = false;
	}
}
