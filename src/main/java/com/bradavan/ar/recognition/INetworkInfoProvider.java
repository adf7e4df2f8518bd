package com.bradavan.ar.recognition;

import android.content.Context;

/**
 * Tells whether a network connection is available for the cloud calls.
 */
public interface INetworkInfoProvider {
    boolean isConnectionAvailable(Context context);
}
