package com.fendatro.smartconnect.latency;

import java.net.URL;

/**
 * Container object for result of latency test
 */
final class TestResult
{
    /**
     * server is only set through setServer, so it stays null until that is called.
     */
    private URL server;
    private long dataBytes;// raw data downloaded
    private long timeTaken; // time to download raw data
    private boolean status;
    private String pingOutput;

    /**
     * Instantiates a new test result.
     * 
     * @param dbytes the data bytes
     * @param dtime the download time
     * @param stat the status
     */
    public TestResult(long dbytes, long dtime, boolean stat)
    {
        dataBytes = dbytes;
        timeTaken = dtime;
        status = stat;
    }

    /**
     * Instantiates a new test result.
     * 
     * @param out the out
     * @param stat the stat
     */
    public TestResult(String out, boolean stat)
    {
        pingOutput = out;
        status = stat;
    }

    /**
     * Gets the data bytes.
     * 
     * @return the data bytes
     */
    public long getDataBytes()
    {
        return dataBytes;
    }

    /**
     * Gets the output of ping command
     * 
     * @return the output string
     */
    public String getPingOutput()
    {
        return pingOutput;
    }

    /**
     * Gets the server
     * 
     * @return the URL of server
     */
    public URL getServer()
    {
        return server;
    }

    /**
     * Gets the status
     * 
     * @return the status: true/false
     */
    public boolean getStatus()
    {
        return status;
    }

    /**
     * Time taken to download data.
     * 
     * @return time in nanoseconds
     */
    public long getTimeTaken()
    {
        return timeTaken;
    }

    /**
     * Sets the server
     * 
     * @param serv the new server URL
     */
    public void setServer(URL serv)
    {
        server = serv;
    }

}
