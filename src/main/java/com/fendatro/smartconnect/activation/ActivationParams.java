/*
 * Abstract base type with no members, extended by activation parameter classes.
 */
package com.fendatro.smartconnect.activation;

public abstract class ActivationParams {
    
    
}
