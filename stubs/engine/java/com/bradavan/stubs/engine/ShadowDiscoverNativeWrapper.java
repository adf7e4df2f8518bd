package com.bradavan.stubs.engine;

import com.bradavan.ar.recognition.items.InterestPoint;
import com.bradavan.discover.DiscoverNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the discover part of the native engine (libbradavan_ar), which is not rebuilt: a
 * Robolectric shadow serving the native methods of DiscoverNativeWrapper. It finds no interest
 * point by itself; a test gives it the points, and the stand-in calls DiscoverNativeWrapper back
 * as the engine does once the interest point callbacks are registered.
 */
@Implements(DiscoverNativeWrapper.class)
public class ShadowDiscoverNativeWrapper {
    private static final Map<Integer, InterestPoint> points = new LinkedHashMap<Integer, InterestPoint>();

    @Resetter
    public static void reset() {
        points.clear();
    }

    /**
     * The engine finds an interest point at (x, y) while recognition runs.
     */
    public static void interestPointFound(int id, String publicId, float x, float y) {
        if (!ShadowARNativeWrapper.running)
            return;
        InterestPoint point = new InterestPoint(x, y, id);
        point.setPublicID(publicId);
        points.put(id, point);
        if (ShadowARNativeWrapper.callbacks.contains("InterestPointFound"))
            DiscoverNativeWrapper.InterestPointFound(id);
    }

    public static void interestPointLost(int id) {
        if (points.remove(id) != null && ShadowARNativeWrapper.callbacks.contains("InterestPointLost"))
            DiscoverNativeWrapper.InterestPointLost(id);
    }

    /**
     * A model is a file of that name under the app data path given to InitRecognition.
     */
    @Implementation
    protected static boolean LoadDiscoverModel(String modelname) {
        return ShadowARNativeWrapper.appDataPath != null && new File(ShadowARNativeWrapper.appDataPath + modelname).isFile();
    }

    @Implementation
    protected static int[] GetActiveInterestPoints() {
        int[] ids = new int[points.size()];
        int i = 0;
        for (int id : points.keySet())
            ids[i++] = id;
        return ids;
    }

    @Implementation
    protected static void GetPositionOfInterestPoint(int ipinternalid, float[] coord) {
        InterestPoint point = points.get(ipinternalid);
        if (point != null) {
            coord[0] = point.getX();
            coord[1] = point.getY();
        }
    }

    @Implementation
    protected static String GetInterestPointPublicID(int ipinternalid) {
        InterestPoint point = points.get(ipinternalid);
        return point == null ? null : point.getPublicID();
    }
}
