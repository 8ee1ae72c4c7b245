package com.sollevel.events;

import com.fendatro.smartconnect.upload.UploadListener;

/**
 * OM Event used to force log collection on the mobile device
 */
public class OMForceCollectLogsEvent extends OMEvent {
    private String logType;

    /**
     * The callback is not parcelled, so it is usable only by receivers in the same process.
     */
    private UploadListener logUploadCallback;

    public OMForceCollectLogsEvent(UploadListener callback, String logType) {
        this.logUploadCallback = callback;
        this.logType = logType;
    }

    /**
     * @return the logType
     */
    public String getLogType() {
        return logType;
    }

    /**
     * @return the callback
     */
    public UploadListener getLogUploadCallback() {
        return logUploadCallback;
    }    
}
