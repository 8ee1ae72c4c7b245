/*
 * Serializable holder for one statistics record: three two-row sample matrices for received,
 * transmitted and session values, text labels, a score, start and end usage labels, and lists of
 * extras and network entries. The constructor fills every field with an empty or zero value, so
 * none starts null.
 */
package com.sollevel.device;

import com.sollevel.config.NetworkRecord;
import com.sollevel.usage.LabeledDataUsage;

import java.io.Serializable;
import java.util.ArrayList;

/*
 * Statistics record holding sample arrays, labels, timestamps and network entries.
 */

public class StatsRecord implements Serializable {
    
    public double rxSamples[][];
    public double txSamples[][];
    public double sessionSamples[][];

	public String name;
    public String type;
    public String status;

    public double score;

    public LabeledDataUsage startTime;
    public LabeledDataUsage endTime;

    public ArrayList<Object> extras;
    public ArrayList<NetworkRecord> entries;
    
    public StatsRecord()
    {
        // every sample row refers to the same zero-filled array
        double[] zeroSamples = { 0, 0, 0, 0, 0, 0, 0 };
        // A write such as rxSamples[0][2] = 5 also shows up in txSamples[1][2] and every other
        // row; give a row its own array before storing values meant only for it.
        rxSamples = new double[][] { zeroSamples, zeroSamples };
        txSamples = new double[][] { zeroSamples, zeroSamples };
        sessionSamples = new double[][] { zeroSamples, zeroSamples };
        name = "";
        type = "";
        status = "";
        score = 0.0;
        startTime = new LabeledDataUsage("", "", 0L, 0L);
        endTime = new LabeledDataUsage("", "", 0L, 0L);
        extras = new ArrayList<Object>();
        entries = new ArrayList<NetworkRecord>();
    }
}
