/*
 * Marker interface with no methods; AppForeground stores registered instances.
 */
package com.sollevel.lifecycle;

public interface AppForegroundListener {
}
