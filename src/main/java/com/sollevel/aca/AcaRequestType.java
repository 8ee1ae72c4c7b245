/*
 * Undefined holds ordinal 0, so a request id of zero maps to no real request kind.
 */
package com.sollevel.aca;

/**
 * Kind of ACA request. The ordinal is sent as the HTTP request id and read back by the
 * response handlers, so the order of the constants must not change.
 */
public enum AcaRequestType
{
    Undefined,
    AcaCredRequest,
    AcaCredReissueRequest,
    SendEmail,
    RsUserRetry
}
