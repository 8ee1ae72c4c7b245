/*
 * Enumerates one success code and four failure codes with distinct causes.
 */
package com.sollevel.sqm;

public enum SqmErrorCode {
        ERR_SUCCESS,
        ERR_FAIL,
        ERR_FAIL_DATA_COLLECTOR_NOT_INITIALIZED,
        ERR_FAIL_INVALID_INPUT_PARAMS,
        ERR_FAIL_MANDATORY_PARAMS_NOT_AVAILABLE
}
