/*
 * Holds a failover decision: retry and failover permissions plus the error code list fixed at
 * construction, and a finalState flag that can be changed later.
 */
package com.sollevel.conn.failover;

import java.util.List;

/**
 * Failover retry policy.
 */
public class FailoverPolicy {

    /**
     * Stores the caller's list reference, so changes to that list show through
     * getFailoverErrorList.
     */
    private final List<Integer> failoverErrorList;
    /**
     * False until setFinalState is called.
     */
    private boolean finalState = false;
    private final boolean allowRetry, allowFailover;

    public FailoverPolicy(boolean retry, boolean failover, List<Integer> errorList){
        allowRetry = retry;
        allowFailover = failover;
        failoverErrorList = errorList;
    }

    public List<Integer> getFailoverErrorList()
    {
        return failoverErrorList;
    }

    public void setFinalState(boolean b)
    {
        finalState = b;

    }
}
