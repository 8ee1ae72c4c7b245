/*
 * Holds the working state of one network scan: the Wi-Fi (AP) and cellular (CN) requests still
 * waiting for a server answer, the requests already answered together with their responses, the
 * device location and the timing values. Callers fill the pending lists and move answered entries
 * into the succeeded lists, and the REST helper reads both to build its query and its result
 * events. Getters return the internal lists themselves, so a caller that modifies a returned list
 * changes this state directly.
 */
package com.sollevel.themis;

import android.location.Location;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCnResponse;
import com.sollevel.themis.policy.CellularUsePreference;

import java.util.ArrayList;
import java.util.List;

public class ScanState
{
    /**
     * May be null; the query is then sent without coordinates.
     */
    private Location mLocation; 
    /**
     * Zero means no DNS query time was recorded, in which case the REST helper reports its own
     * start time instead of queryStartTime.
     */
    private long dnsQueryTime = 0;
    private long queryStartTime = 0;
    private long queryEndTime = 0;
    
    private ArrayList<NetworkEntry> pendingAPRequests;
    private ArrayList<CellularNetworkHolder> pendingCNRequests;
    /**
     * Requests and responses are kept in parallel lists. appendToSucceededList adds both sides in
     * one call, so positions stay paired as long as callers pass lists of equal length.
     */
    private SucceededResults succeededResults;
    
    /**
     * Defaults to use, the same value the REST parser applies when a reply carries no ks.
     */
    private CellularUsePreference kronosState;
    
    private class SucceededResults 
    {
        // we use 2 lists to store the successfully processed AP requests and the related responses
        private ArrayList<NetworkEntry> apRequests;
        private ArrayList<ThemisApResponse> apResponses;
        
        // we use 2 lists to store the successfully processed CN requests and the related responses
        private ArrayList<CellularNetworkHolder> cnRequests; 
        private ArrayList<ThemisCnResponse> cnResponses; 
  
        public SucceededResults()
        {
            apRequests = new ArrayList<NetworkEntry>();
            apResponses = new ArrayList<ThemisApResponse>();
            
            cnRequests = new ArrayList<CellularNetworkHolder>();
            cnResponses = new ArrayList<ThemisCnResponse>();
        }
    }
    
    public ScanState()
    {
        pendingAPRequests = new ArrayList<NetworkEntry>();
        pendingCNRequests = new ArrayList<CellularNetworkHolder>();
        succeededResults = new SucceededResults();
        kronosState = CellularUsePreference.use; 
    }
    
    public long getDnsQueryTime() 
    {
        return dnsQueryTime;
    }

    public CellularUsePreference getKronosState()
    {
        return kronosState;
    }
    
    public Location getLocation()
    {
        return mLocation;
    }
    
    /**
     * Returns the live list, not a copy; the REST helper removes cached entries from it and
     * appends succeeded requests to it.
     */
    public ArrayList<NetworkEntry> getPendingAPRequestList()
    {
        return pendingAPRequests;
    }

    public String getPendingAPRequestListString()
    {
        return NetworkEntry.getLogString(pendingAPRequests);
    }

    public ArrayList<CellularNetworkHolder> getPendingCNRequestList()
    {
        return pendingCNRequests;
    }
    
    public long getQueryEndTime() 
    {
        return queryEndTime;
    }
    
    public long getQueryStartTime() 
    {
        return queryStartTime;
    }
    
    public ArrayList<NetworkEntry> getSucceededAPRequestList()
    {
        return succeededResults.apRequests;
    }
    
    public ArrayList<ThemisApResponse> getSucceededAPResponseList()
    {
        return succeededResults.apResponses;
    }
    
    public ArrayList<CellularNetworkHolder> getSucceededCNRequestList()
    {
        return succeededResults.cnRequests;
    }
    
    public ArrayList<ThemisCnResponse> getSucceededCNResponseList()
    {
        return succeededResults.cnResponses;
    }
    
    public boolean hasSuccessfulCNResponses()
    {
        return succeededResults.cnResponses.size() > 0;
    }

    
    /**
     * Checks only the AP responses; cellular results are covered by hasSuccessfulCNResponses.
     */
    public boolean hasSuccessfulResponses()
    {
        return succeededResults.apResponses.size() > 0;
    }

    
    
    public boolean isAnyPending()
    {
        return pendingAPRequests.size() > 0  || pendingCNRequests.size() > 0;
    }
    
    public void setDnsQueryTime(long time)
    {        
        dnsQueryTime = time;
    }

    public void setKronosState(CellularUsePreference kronosState)
    {
        this.kronosState = kronosState;
    }
    
   public void setLocation(Location location)
    {
        mLocation = location;
    }
    
   /**
    * Replaces the reference, so later changes made through the caller's list are visible here.
    */
   public void setPendingAPRequestList(ArrayList<NetworkEntry> list)
    {
        pendingAPRequests = list;
    }
    
    public void setPendingCNRequestList(ArrayList<CellularNetworkHolder> list)
    {
        pendingCNRequests = list;
    }
    
    public void setQueryEndTime(long endTime)
    {
        queryEndTime = endTime;
    }

    public void setQueryStartTime(long startTime)
    {
        queryStartTime = startTime;
    }
  
    
    /**
     * Appends the successful AP and CN requests and their related responses to the lists of succeeded entries.
     * @param requests the succeeded AP requests
     * @param responses the responses to the AP requests
     * @param cnRequests the succeeded CN requests
     * @param cnResponses the responses to the CN requests
     */
    public void appendToSucceededList(List<NetworkEntry> requests, List<ThemisApResponse> responses, List<CellularNetworkHolder> cnRequests, List<ThemisCnResponse> cnResponses)
    {
        // All four lists are appended as given. Because ArrayList.addAll throws
        // NullPointerException on null, every argument must be non-null, unlike
        // appendToPendingList, which skips null lists.
        succeededResults.apRequests.addAll(requests);
        succeededResults.apResponses.addAll(responses);
        
        succeededResults.cnRequests.addAll(cnRequests);
        succeededResults.cnResponses.addAll(cnResponses);        
    }
    

    /*
     * Appends the given entries to the AP and CN lists of pending requests; null lists are skipped.
     */
    public void appendToPendingList(ArrayList<NetworkEntry> apRequests, ArrayList<CellularNetworkHolder> cnRequests )
    {
        if (apRequests != null) pendingAPRequests.addAll(apRequests);
        if (cnRequests != null) pendingCNRequests.addAll(cnRequests);
    }
 
}
