/*
 * Immutable holder of one bearer's monitoring settings. The constructor fixes all three values and
 * the getters only return them, so changing a setting means building a new instance.
 */
package com.fendatro.smartconnect;

/**
 * Active interface monitoring settings for one bearer: whether it is on, and the outbound and
 * inbound byte thresholds above which the interface counts as in use.
 */
public class AimConfig {

    private final boolean enabled;
    private final int outBytesThreshold;
    private final int inBytesThreshold;

    /**
     * The arguments come outbound first, then inbound, while the getters list inbound first, so
     * check the argument order when building one.
     */
    public AimConfig(boolean enabled, int outBytesThreshold, int inBytesThreshold) {
        this.enabled = enabled;
        this.outBytesThreshold = outBytesThreshold;
        this.inBytesThreshold = inBytesThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getInBytesThreshold() {
        return inBytesThreshold;
    }

    public int getOutBytesThreshold() {
        return outBytesThreshold;
    }
}
