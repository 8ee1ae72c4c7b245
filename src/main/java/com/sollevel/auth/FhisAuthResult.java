/*
 * An AmIOnResponse built from an AmIOnEntry list alone that also carries one FhisNetwork value,
 * returned by getFhisLoginData.
 */
package com.sollevel.auth;

import com.sollevel.auth.fhis.data.FhisNetwork;
import com.sollevel.device.AmIOnEntry;

import java.util.ArrayList;

public class FhisAuthResult extends AmIOnResponse {

    private FhisNetwork fhisLoginData;


    public FhisAuthResult(FhisNetwork fhisLogin, ArrayList<AmIOnEntry> aiolist) {
        super(aiolist);
        fhisLoginData = fhisLogin;
    }

    public FhisNetwork getFhisLoginData() {
        return fhisLoginData;
    }
}
