/*
 * Defines what a record provides for SQM storage: its type and subtype, tag-based attributes,
 * whether its file is appended to, its formatted text and its file names.
 */
package com.sollevel.sqm;

import android.content.Context;

public interface SqmRecord {
    public enum SetAttributeResult {
        ERR_SUCCESS,
        ERR_FAIL,
        ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
        ERR_FAIL_INVALID_INPUT_PARAMS,
        ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE
    }

    public String getRecType();
    public String getSubRecType();
    public SetAttributeResult setAttribute(String tag, String value);
    public boolean containsAttribute(String tag);
    public String getAtrributeValue(String tag);

    public boolean appendFile();

    public String getFormattedRecord(Context ctx);
    public String getSQMLogFileName(Context ctx);
    public String getFileName(Context context);

}
