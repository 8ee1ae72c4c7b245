package com.sollevel.sqm;

/**
 * Marker interface.
 */
public interface RecordMarker {}
