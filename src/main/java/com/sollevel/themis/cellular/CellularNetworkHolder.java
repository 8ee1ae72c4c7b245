/*
 * Holds one CellularNetwork reference that is set in the constructor and never reassigned.
 */
package com.sollevel.themis.cellular;

/**
 * holder class encapsulating a cellular network
 */
public class CellularNetworkHolder {
    private final CellularNetwork cellularNetwork;

    public CellularNetworkHolder(final CellularNetwork cellularNetwork) {
        this.cellularNetwork = cellularNetwork;
    }

    public CellularNetwork getCellularNetwork() {
        return cellularNetwork;
    }
}
