package com.fendatro.smartconnect.latency;

/**
 * Class to compute file transfer rates
 */
class RateCalculator
{

    /**
     * Compute and return transfer rate in bytes per second.
     * 
     * @param dataBytes data transferred (bytes)
     * @param timeNs time for transferred data (nanoseconds)
     * @return data rate (bytes per second)
     */
    public static double calculate(long dataBytes, long timeNs)
    {
        // bytes per second
        long bytesPerSec = (dataBytes * 1000000000L) / timeNs;
        // The division is done in long, so a fraction is dropped; timeNs of 0 throws
        // ArithmeticException, and dataBytes above about 9.2 GB overflows the multiplication.
        return bytesPerSec;
    }
}
