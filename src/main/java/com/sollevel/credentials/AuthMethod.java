/*
 * Authentication method constants; X8021 overrides toString, so its text form is 8021x.
 */
package com.sollevel.credentials;

public enum AuthMethod
{
    Unknown, Other, FHIS, GIS, DS, GC, CG, CUSTOM, X8021 {
        @Override
        public String toString() {
            return "8021x"; 
        }
    }, FLT1; 
}
