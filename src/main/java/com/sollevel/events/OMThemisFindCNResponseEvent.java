/*
 * Carries one FindCN exchange: the cellular networks in the request, the responses returned, and a
 * response code. The constructor overwrites each field, so the initial empty lists and -1 are
 * replaced even when null is passed.
 */
package com.sollevel.events;

import com.sollevel.themis.cellular.CellularNetworkHolder;
import com.sollevel.themis.cellular.ThemisCnResponse;

import java.util.ArrayList;

/**
 * OM Event that is used for broadcasting the FindCN response.
 */
public class OMThemisFindCNResponseEvent extends OMEvent
{
    ArrayList<CellularNetworkHolder> cnRequestList = new ArrayList<CellularNetworkHolder>();
    ArrayList<ThemisCnResponse> cnResponseList = new ArrayList<ThemisCnResponse>();
    int responseCode = -1;

    public OMThemisFindCNResponseEvent( ArrayList<CellularNetworkHolder> cnRequestList, ArrayList<ThemisCnResponse> cnResponseList, int responseCode )
    {
        this.cnRequestList = cnRequestList;
        this.cnResponseList = cnResponseList;
        this.responseCode = responseCode;
    } 

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<ThemisCnResponse> getCNResponseList()
    {
        return this.cnResponseList;
    }

    public int getResponseCode()
    {
        return this.responseCode;
    }
}
