package com.sollevel.usage2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/**
 * Utility class to calculate the number of bytes used online
 * 
 */
class UsageCounterBase implements Serializable {

    enum CounterSource {
        DEFAULT, NETWORK_STATS, INTERNAL_FILE, TRAFFIC_STATS
    };

    CounterSource source = CounterSource.DEFAULT;

    private long bytesTx = 0;
    private long bytesRx = 0;
    private long btx = -1;
    private long brx = -1;
    private long startTimeStamp = System.currentTimeMillis();
    private long endTimeStamp;

    /**
     * Returns value from text file
     *
     * @param fileName name of the file as absolute path
     * @return value of the file content
     */
    long readCounterFile(String fileName) {
        File f = new File(fileName);
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(f));
            final String line = input.readLine();
            return Long.parseLong(line);
        } catch (Exception ex) {
            return -1;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Increases measuring rx counter
     *
     * @param value bytes received since last update
     */
    void addRxBytes(long value) {
        bytesRx += value;
    }

    /**
     * Increases measuring Tx counter
     *
     * @param value bytes sent since last update
     */
    void addTxBytes(long value) {
        bytesTx += value;
    }

    /**
     * Returns bytes received since Reset()
     *
     * @return bytes received since Reset()
     */
    protected long getBytesRx() {
        return bytesRx;
    }

    /**
     * Returns bytes sent since Reset()
     *
     * @return bytes sent since Reset()
     */
    protected long getBytesTx() {
        return bytesTx;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    /**
     * Resets measured values and finalizes last measuring session
     */
    protected void reset() {
        startTimeStamp = System.currentTimeMillis();
        bytesTx = 0;
        bytesRx = 0;
    }

    /**
     * Initializes internal counters - should be called just after reset
     *
     * @param tx bytes sent by a counter
     * @param rx bytes received by a counter
     */
    protected void updateInitial(long tx, long rx) {
        btx = tx;
        brx = rx;
    }

    /**
     * Updates measuring counters - should be called each time after counter is read
     *
     * @param tx bytes sent by a counter
     * @param rx bytes received by a counter
     */
    protected void updateUsages(long tx, long rx) {
        
        // For example, with btx=1000 and tx=1500, difftx=500 is added. If tx=200 after a counter
        // reset, the negative difference is dropped and 200 becomes the new baseline.
        long difftx = tx - btx;
        long diffrx = rx - brx;

        if(btx != -1 && brx != -1 && diffrx >= 0  && difftx >= 0){
            
        addRxBytes(diffrx);
        addTxBytes(difftx);

        }
        
        // Non-positive readings never replace the baseline, so a failed read of 0 or -1 cannot
        // cause the next delta to count the whole total.
        if (tx > 0 && rx > 0) {
            btx = tx;
            brx = rx;
        }

        endTimeStamp = System.currentTimeMillis();
    }
}
