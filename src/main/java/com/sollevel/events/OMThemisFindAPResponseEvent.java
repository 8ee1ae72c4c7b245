/*
 * Carries one FindAP exchange: the networks sent in the request, the access point responses
 * received, a response code and four timestamps. The only constructor assigns every field, so the
 * field initializers are replaced as soon as it runs.
 */
package com.sollevel.events;

import com.sollevel.themis.NetworkEntry;
import com.sollevel.themis.ThemisApResponse;

import java.util.ArrayList;

/**
 * OM Event that is used for broadcasting the FindAP response.
 */
public class OMThemisFindAPResponseEvent extends OMEvent
{
    /**
     * The four timestamps are public final fields with no getters, so listeners read them
     * directly.
     */
    public final long sentTime;
    public final long receivedTime;
    public final long startTime;
    public final long endTime;

    ArrayList<ThemisApResponse> scanListResponse = new ArrayList<ThemisApResponse>();
    ArrayList<NetworkEntry> networkRequestList = new ArrayList<NetworkEntry>();
    /**
     * -1 is always overwritten by the constructor argument. Passing null for a list argument
     * leaves that list null, not empty.
     */
    int responseCode = -1;

    public OMThemisFindAPResponseEvent( ArrayList<NetworkEntry> networkRequestList, 
                                        ArrayList<ThemisApResponse> apList, 
                                        int responseCode, long sentTime, long receivedTime, long startTime, long endTime)
    {
        this.networkRequestList = networkRequestList;
        this.scanListResponse = apList;
        this.responseCode = responseCode;
        this.sentTime = sentTime;
        this.receivedTime = receivedTime;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public ArrayList<NetworkEntry> getNetworkRequestList()
    {
        return this.networkRequestList;
    }

    public int getResponseCode()
    {
        return this.responseCode;
    }

    public ArrayList<ThemisApResponse> getScanListResponse()
    {
        return this.scanListResponse;
    }

}
