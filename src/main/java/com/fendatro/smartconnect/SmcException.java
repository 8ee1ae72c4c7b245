/*
 * Checked exception that carries only a message. SolleVel.checkInitialized throws it with a fixed
 * text when init has not yet run.
 */
package com.fendatro.smartconnect;

/**
 * Checked exception of the SmartConnect API, thrown when a call cannot be served, for example
 * before {@link SolleVel#init} has handed the SDK its context.
 */
public class SmcException extends Exception {

    public SmcException(String message) {
        super(message);
    }
}
