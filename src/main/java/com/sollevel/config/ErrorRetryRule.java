package com.sollevel.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A login error retry rule: the error codes it applies to and whether its type is "am-i-on".
 */
public class ErrorRetryRule {
    /**
     * 1 when the Retry type is "am-i-on" in any case, otherwise 0.
     */
    public int amIOn;
    public List<Integer> errorCodes = new ArrayList<Integer>();
}
