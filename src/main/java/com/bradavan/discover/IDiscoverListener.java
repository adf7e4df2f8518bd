/*
 * Receives internal ids of interest points found or lost by discovery.
 */
package com.bradavan.discover;

public interface IDiscoverListener {
    void InterestPointFound(int ipinternalid);

    void InterestPointLost(int ipinternalid);
}
