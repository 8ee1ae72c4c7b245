/*
 * Profile change event reporting whether a profile replacement completed or was aborted.
 */
package com.sollevel.events;

public class OMReplaceProfileEvent extends OMProfileChangeEvent
{
    public enum ReplaceProfileState
    {
        COMPLETE,
        ABORTED
    }

    private ReplaceProfileState replaceProfileState;

    public ReplaceProfileState getReplaceProfileState()
    {
        return replaceProfileState;
    }
}
