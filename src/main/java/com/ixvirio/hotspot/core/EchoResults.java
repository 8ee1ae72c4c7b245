/*
 * The four summary values are final and set by the constructor. The big and small ping groups are
 * filled in afterwards through their setters, each setting average, deviation and samples
 * together. Until a group's setter runs, its average and deviation read 0.0 and its array is null.
 */
package com.ixvirio.hotspot.core;

/**
 * Result of the SDK's ping test (built by the native test, or by Hotspot's canned samples): the
 * number of pings, the congestion score and the two throughput figures the test reports, plus
 * the average, standard deviation and single times of the big and the small pings.
 */
public class EchoResults {

  public final int nPings;
  public final double score;
  public final double throughput;
  public final double throughputRatio;

  public double bigPingAvg;
  public double bigPingStddev;
  public double[] bigPings;

  public double smallPingAvg;
  public double smallPingStddev;
  public double[] smallPings;

  public EchoResults(int nPings, double score, double throughput, double throughputRatio) {
    this.nPings = nPings;
    this.score = score;
    this.throughput = throughput;
    this.throughputRatio = throughputRatio;
  }

  public void setBigPings(double avg, double stddev, double[] pings) {
    bigPingAvg = avg;
    bigPingStddev = stddev;
    // The array reference is stored as given, so later changes the caller makes to that array show
    // up here.
    bigPings = pings;
  }

  public void setSmallPings(double avg, double stddev, double[] pings) {
    smallPingAvg = avg;
    smallPingStddev = stddev;
    smallPings = pings;
  }
}
