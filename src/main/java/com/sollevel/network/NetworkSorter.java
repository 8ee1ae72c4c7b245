package com.sollevel.network;

import com.sollevel.conn.wlan.WifiNetwork;
import com.sollevel.credentials.AuthMethod;
import com.sollevel.device.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Utility class that sorts the network list
 */
class NetworkSorter {

    /**
     * comparator class that is used to sort the networks
     */
    private class NetworkComparator implements Comparator<WifiNetwork> {
        /**
         * This ordering is not a consistent total order. A sort-to-top on one side only wins at once,
         * and the Unknown/Other cases return 0. Collections.sort may therefore throw
         * IllegalArgumentException, which sort() catches.
         */
        @Override
        public int compare(WifiNetwork lhs, WifiNetwork rhs) {

            // if cm policy is present, and asked to sort_to_top then this network goes to top
            boolean lhsSortToTop = lhs.getCmPolicy() != null && lhs.getCmPolicy().getSortToTop();
            boolean rhsSortToTop = rhs.getCmPolicy() != null && rhs.getCmPolicy().getSortToTop();
            if (lhsSortToTop && !rhsSortToTop) {
                return -1;
            }

            if (rhsSortToTop && !lhsSortToTop) {
                return 1;
            }

            // An exclusive network sorts after a non-exclusive one, unless the other's access type
            // is still Unknown or Other.
            if (lhs.isExclusive() && !rhs.isExclusive()) {
                if (rhs.getAccessType().ordinal() == AuthMethod.Unknown.ordinal()
                    || rhs.getAccessType().ordinal() == AuthMethod.Other.ordinal()) {
                    // wait till we know more about the network
                    return 0;
                }

                return 1;
            } else if (rhs.isExclusive() && !lhs.isExclusive()) {
                if ((lhs.getAccessType().ordinal() == AuthMethod.Unknown.ordinal())
                    || (lhs.getAccessType().ordinal() == AuthMethod.Other.ordinal())) {
                    // wait till we know more about the network
                    return 0;
                }

                return -1;
            } else if (lhs.isExclusive() && rhs.isExclusive()) {
                return 0;
            }
            else if (!lhs.isExclusive() && !rhs.isExclusive()) {
                // This chain relies on the AuthMethod ordinal order. Access types at or above GC
                // rank first, and a higher ordinal wins among them.
                if (lhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal() &&
                    rhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal()) {
                    // both networks are GC networks
                    // use best available method
                    if (lhs.getAccessType().ordinal() < rhs.getAccessType().ordinal()) {
                        return 1;
                    } else if (lhs.getAccessType().ordinal() > rhs.getAccessType().ordinal()) {
                        return -1;
                    }
                } else if (lhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal() &&
                                rhs.getAccessType().ordinal() < AuthMethod.GC.ordinal()) {
                    return -1;
                } else if (lhs.getAccessType().ordinal() < AuthMethod.GC.ordinal() &&
                                rhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal()) {
                    return 1;
                } else if (lhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal() &&
                                rhs.getAccessType().ordinal() >= AuthMethod.GC.ordinal()) {
                    return 0;
                } else if (lhs.isIpassIdentifiedNetwork() == false &&
                                rhs.isIpassIdentifiedNetwork() == true) {
                    return 1;
                } else if (lhs.isIpassIdentifiedNetwork() == true &&
                                rhs.isIpassIdentifiedNetwork() == false) {
                    return -1;
                } else if (lhs.isIpassIdentifiedNetwork() == true &&
                                rhs.isIpassIdentifiedNetwork() == true) {
                    // if both are ipass networks, sort by themis prediction
                    if (lhs.getBestThemisPredictedSuccess() <
                                    rhs.getBestThemisPredictedSuccess()) {
                        return 1;
                    } else if (lhs.getBestThemisPredictedSuccess() >
                                    rhs.getBestThemisPredictedSuccess()) {
                        return -1;
                    }
                    // fall backs in the new order
                    else if (lhs.getAccessType().ordinal() < rhs.getAccessType().ordinal()) {
                        return 1;
                    } else if (lhs.getAccessType().ordinal() > rhs.getAccessType().ordinal()) {
                        return -1;
                    }
                } else {
                    return 0;
                }
            }

            // The result of compareRank is discarded, so signal level never affects the order.
            compareRank(lhs, rhs);
            return 0;
        }
    }

    private Comparator<WifiNetwork> comparator = new NetworkComparator();

    /**
     * compare ranks of two given networks
     * @param o1
     * @param o2
     * @return a positive integer, 0, or a negative integer
     * as rank of o1 is less than, equal to, or greater than the rank of o2
     */
    private int compareRank(WifiNetwork o1, WifiNetwork o2) {
        // networks with higher rank are favored
        int rank1 = o1.signalLevel;
        int rank2 = o2.signalLevel;

        if (rank1 < rank2) {
            return 1;
        } else if (rank1 == rank2) {
            return 0;
        } else {
            return -1;
        }
    }

    NetworkSorter() {
    }

    /**
     * sorts the supplied collection of networks
     * based on cm policy, exclusivity, access type and themis prediction
     * @param networkList the collection of networks
     */
    void sort(ArrayList<WifiNetwork> networkList) {
        // If the comparator contract is violated, the exception is logged and the list may be left
        // partly sorted.
        try{
            Collections.sort(networkList, comparator);
        } catch (IllegalArgumentException e) {
            Logger2.e("SMC.NetworkSorter", e.getMessage());
        }

    }    
}
