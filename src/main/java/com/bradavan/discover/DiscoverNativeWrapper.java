package com.bradavan.discover;

import com.bradavan.ar.recognition.items.InterestPoint;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * JNI wrapper for some discover native methods
 */
public class DiscoverNativeWrapper {
    /**
     * Our array of active interest points
     */
    public static ArrayList<InterestPoint> interest_points;
    /**
     * Our listener for discover events
     */
    private static IDiscoverListener _discoverListener = null;

    /**
     * Loads the given discover model
     *
     * @param modelname the name of the discover model to load
     * @return the result reported by the native loader
     */
    public static native boolean LoadDiscoverModel(String modelname);

    /**
     * Returns an array of internal ids for all active interest points
     *
     * @return the array of internal ids
     */
    public static native int[] GetActiveInterestPoints();

    /**
     * Writes the position of the requested interest point
     * coord[0] = x
     * coord[1] = y
     *
     * @param ipinternalid the interest point id
     * @param coord the output coordinate array
     */
    public static native void GetPositionOfInterestPoint(int ipinternalid, float[] coord);

    /**
     * Returns the public id of the interest point
     *
     * @param ipinternalid the interest point id
     * @return the interest point public id
     */
    public static native String GetInterestPointPublicID(int ipinternalid);


    /**
     * Registers the discover listener object
     *
     * @param discoverListener the listener object
     */
    public static void SetDiscoverListener(IDiscoverListener discoverListener) {
        // Static, so there is one listener for the whole process; a later call replaces it and
        // null turns notifications off.
        _discoverListener = discoverListener;
    }

    /**
     * Callback called by the native library when an interest point is found
     *
     * @param ipinternalid the interest point id
     */
    public static void InterestPointFound(int ipinternalid) {
        //first create the array if needed
        if (interest_points == null)
            interest_points = new ArrayList<InterestPoint>();
        //then add the interest point
        InterestPoint ip = new InterestPoint(-1.0f, -1.0f, ipinternalid);
        // The point holds position (-1, -1) until the next UpdateInterestPointPositions call.
        ip.setPublicID(GetInterestPointPublicID(ipinternalid));
        // Duplicates are not checked, so an id found twice gets two entries; a loss removes them
        // all.
        interest_points.add(ip);
        //if we got a discover listener registered, then notify it
        if (_discoverListener != null)
            _discoverListener.InterestPointFound(ipinternalid);
    }

    /**
     * Callback called by the native library when an interest point is lost
     *
     * @param ipinternalid the interest point id
     */
    public static void InterestPointLost(int ipinternalid) {
        //remove the lost interest point from the array
        ListIterator<InterestPoint> iter = interest_points.listIterator();
        // Removal goes through the iterator to avoid ConcurrentModificationException; the list
        // must already exist, so a loss before any find throws.
        while (iter.hasNext()) {
            if (iter.next().getInternalID() == ipinternalid)
                iter.remove();
        }
        //if we got a discover listener registered, then notify it
        if (_discoverListener != null)
            _discoverListener.InterestPointLost(ipinternalid);
    }

    /**
     * This method updates the position data for all tracked interest points
     */
    public static void UpdateInterestPointPositions() {
        // Callers always get a non-null list, even before any point is found.
        if (interest_points == null)
            interest_points = new ArrayList<InterestPoint>();
        for (InterestPoint ip : interest_points) {
            // A new array for each point; the native call writes x to [0] and y to [1].
            float[] coord = new float[2];
            GetPositionOfInterestPoint(ip.getInternalID(), coord);
            ip.setPos(coord[0], coord[1]);
        }
    }

    static {
        // The shared C++ runtime is loaded first so it is present when bradavan_ar loads.
        System.loadLibrary("c++_shared");
        System.loadLibrary("bradavan_ar");
    }
}
