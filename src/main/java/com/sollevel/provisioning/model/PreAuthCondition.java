/*
 * Plain holder for one pre-auth condition whose fields start as empty strings, so they are never
 * null unless assigned.
 */
package com.sollevel.provisioning.model;

/**
 * One Condition of the pre-auth configuration: the response must match value, as a regex or at
 * the xpath node, for the condition to hold.
 */
public class PreAuthCondition {
    public String id = "";
    public String state = "";
    public String conditionType = "";
    public String value = "";
    public String xpath = "";
}
