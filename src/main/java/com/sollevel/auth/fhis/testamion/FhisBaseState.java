package com.sollevel.auth.fhis.testamion;

import com.sollevel.accumulator.CompositeAccumulator;
import com.sollevel.accumulator.LeafAccumulator;
import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.device.AmIOnEntry;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;
import com.sollevel.device.TimeUtils;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is the base state for FhisAuthenticator states.
 * It extends the State class and extracts relevant data from the StateMachine.
 */
public abstract class FhisBaseState extends State {

    FHISAuthenticator fhisContext;

    /**
     * Calls the base class constructor, and synchronize with the State Machine object variables
     *
     * @param label     - State label
     * @param stateMachine - State Machine that owns this state
     */
    public FhisBaseState(String label, StateMachine stateMachine) {
        super(label, stateMachine);
        // Every owning machine must be an FHISAuthenticator; any other StateMachine throws
        // ClassCastException during construction.
        fhisContext = (FHISAuthenticator) stateMachine;
    }

    /**
     * Adds a leaf accumulator for the connectionStatusCode and connectionStatus fields
     * @param statusCode the status code
     * @param status the status string
     */
    protected void addAuthenticationResult(int statusCode, String status) {
        // The status code is written twice, as connectionStatusCode and sqmFhisErrorCode, holding
        // the same number.
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",
                statusCode + ""));
        Logger2.info(label, "SQM_CODE: ", statusCode);
        accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus",
                status));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
        accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(statusCode)));
        // Mirrors the result into the main accumulator too, so both the FHIS record and the
        // connection record carry it.
        addAuthenticationResultInMainAccumulator(statusCode, status);
    }

    /**
     * This method add the connection status, connection status code in main accumulator during captive portal authentication.
     * @param statusCode status code of authentication.
     * @param status status of authentication
     */
    protected void addAuthenticationResultInMainAccumulator(int statusCode, String status) {
        // The main accumulator belongs to the authenticator, so the fields written here outlive
        // this state.
        CompositeAccumulator mainAccumulator = getMainAccumulator();
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode",
                statusCode + ""));
        Logger2.info(label, "SQM_CODE: ", statusCode);
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus",
                status));
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtils.getCurrentTime()));
        mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
    }

    /**
     * Creates and add the Error Trace record in the Fhis Accumulator
     * @param errCode error code to add
     * @param detail  error detail to add
     */
    protected void addErrorTrace(String errCode, String detail) {
        // Each call appends a new ErrorTrace record, so repeated failures produce several entries
        // rather than overwriting one.
        CompositeAccumulator error = new CompositeAccumulator("ErrorTrace");
        error.addLeafAccumulator(new LeafAccumulator("Code", errCode));
        error.addLeafAccumulator(new LeafAccumulator("Detail", detail));
        accumulator.addAccumulator(error);
    }

    /**
     * Returns true if the body contains a string that matches the regex argument
     * @param body  the body to search for regex
     * @param regex the search pattern to apply to the body
     * @return true if body contains regex
     */
    protected boolean foundRegexMatch(String body, String regex) {
        // A null or empty regex or body returns false rather than matching everything or throwing.
        if (!StringUtils.isNullOrEmpty(regex) && !StringUtils.isNullOrEmpty(body)) {
            // The pattern is compiled on every call; an invalid regex throws
            // PatternSyntaxException to the caller.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(body);
            // find() matches anywhere in the body, not the whole body.
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * returns internal fhis data object
     * @return fhis data object
     */
    public final FhisData getFhisData() {
        return fhisContext.getFhisData();
    }

    /**
     * returns the Fhis record for the current authentication
     * @return the Fhis record for the current authentication
     */
    public final CompositeAccumulator getFhisAccumulator() {
        return fhisContext.getFhisAccumulator();
    }

    /**
     * returns the lookup URL
     * @return the lookup URL for this authentication request
     */
    public final String getLookUpUrl() {
        return fhisContext.getLookUpUrl();
    }

    /**
     * returns the amionList for this authentication request
     * @return amionList for this authentication request
     */
    public final ArrayList<AmIOnEntry> getAmIOnList() {
        return fhisContext.getAmIOnList();
    }

    /**
     * return the main accumulator which holds info for connection records
     * @return main accumulator
     */
    public final CompositeAccumulator getMainAccumulator() {
        return fhisContext.getMainAccumulator();
    }

}
