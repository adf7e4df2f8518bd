/*
 * Shared fixtures for the geo tests. at turns a distance and bearing from (LAT, LON) into a
 * Location, and event and the reading helpers build Robolectric SensorEvents and feed them to a
 * listener in accelerometer, magnetometer, gyroscope order. GeoListener, MapListener and
 * RecordingAdapter turn callbacks into strings or a selection map that tests compare. FakeMap
 * gives a real GoogleMap a dynamic proxy as its delegate and records the markers, listeners and
 * camera moves sent to it; its constructor also hands proxies to CameraUpdateFactory and
 * BitmapDescriptorFactory, so code under test can call those factories without Play services.
 */
package com.bradavan.ar.geo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the geo tests: places, sensor readings, recording listeners and adapter, and a map
 * handed over the way Play services does it.
 */
final class GeoTestKit {

    /**
     * Reference point for at; at(0, 0) is exactly (LAT, LON), which is why a camera target can be
     * compared with LAT to 1e-9.
     */
    static final double LAT = 45, LON = 9;

    /** The place at the given distance (meters) and bearing (degrees from north) from (LAT, LON). */
    static Location at(double meters, double bearing) {
        Location location = new Location("test");
        // The north part (cos of the bearing) is divided by 111200, so at(100, 0) gives latitude
        // 45 + 100/111200, about 45.000899.
        location.setLatitude(LAT + meters * Math.cos(Math.toRadians(bearing)) / 111200);
        // The east part (sin) is divided by 111200 times cos(LAT), about 78630 at 45 degrees, so
        // at(100, 90) moves longitude by about 0.001272 while latitude stays 45 up to rounding.
        location.setLongitude(LON + meters * Math.sin(Math.toRadians(bearing)) / (111200 * Math.cos(Math.toRadians(LAT))));
        return location;
    }

    static SensorEvent event(int type, long timestamp, float... values) {
        // Each event carries a new shadow Sensor of the given type; the varargs let callers write
        // the values inline.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(timestamp).build();
    }

    /** The field (20 uT north, 40 uT down) seen by a device held upright, its back camera toward the bearing. */
    static float[] fieldFacing(double bearing) {
        double b = Math.toRadians(bearing);
        // Bearing 0 gives (0, -40, -20) and bearing 90 gives (-20, -40, about 0): the 40 down
        // stays on -y while the 20 horizontal turns from z into x.
        return new float[]{(float) (-20 * Math.sin(b)), -40, (float) (-20 * Math.cos(b))};
    }

    static void holdUpright(SensorEventListener listener, double bearing, long timestamp) {
        // Gravity on +y is the upright reading; the gyroscope reads zero.
        readings(listener, timestamp, new float[]{0, 9.81f, 0}, fieldFacing(bearing));
    }

    /** A device lying flat, screen up, its back camera toward the ground. */
    static void lookDown(SensorEventListener listener, long timestamp) {
        // Gravity on +z means flat and screen up; the field keeps its 40 down, now on -z, and its
        // 20 horizontal on +y.
        readings(listener, timestamp, new float[]{0, 0, 9.81f}, new float[]{0, 20, -40});
    }

    /**
     * All three readings share one timestamp and arrive in a fixed order, so a listener that waits
     * for all three sees the set completed by the gyroscope reading.
     */
    private static void readings(SensorEventListener listener, long timestamp, float[] gravity, float[] field) {
        listener.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, timestamp, gravity));
        listener.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, timestamp, field));
        listener.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, timestamp, 0, 0, 0));
    }

    /** Android refuses to register a listener for a missing (null) sensor; Robolectric accepts it. */
    @Implements(SensorManager.class)
    public static class AndroidSensorManager extends ShadowSensorManager {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // The short circuit keeps a null sensor out of Robolectric's own registration
            // entirely.
            return sensor != null && super.registerListener(listener, sensor, rate);
        }
    }

    static class GeoListener implements IArGeoListener {
        /**
         * Each callback appends a short string, except compass accuracy changes, which are ignored
         * so they cannot disturb order checks.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Uses List's toString, giving e.g. "missing [Gyroscope]".
         */
        public void sensorsMissing(List<String> sensors) { calls.add("missing " + sensors); }
        public void onCompassAccuracyChanged(int accuracy) { }
        public void onGeoBringInterfaceOnTop() { calls.add("top"); }
        public void onGeoElementClicked(GeoElement element) { calls.add("clicked " + element.getId()); }
        public void onMapOrCameraClicked() { calls.add("camera or map clicked"); }
        public void onGeolocationChanged(Location location) { calls.add("location"); }
        public void onMapReady(Object googleMap) { calls.add("map ready"); }
    }

    static class MapListener implements IArMapListener {
        final List<String> calls = new ArrayList<>();
        public void onMapReady(GoogleMap googleMap) { calls.add("map ready"); }
        /**
         * The caller's simple class name goes into the string, so tests can tell which view
         * reported, e.g. "a selected by GoogleMapManager".
         */
        public void onAugmentedOrMapClickListener(GeoElement geoElement, Class caller) { calls.add(geoElement.getId() + " selected by " + caller.getSimpleName()); }
        public void onAugmentedOrMapMarkerDeselected(Class caller) { calls.add("deselected by " + caller.getSimpleName()); }
    }

    /** Records, by element id, whether the last view given was the selected one. */
    static class RecordingAdapter extends MarkerViewAdapter {
        /**
         * True after getSelectedView, false after getView; a later call for the same id overwrites
         * the earlier one.
         */
        final Map<String, Boolean> selected = new HashMap<>();
        RecordingAdapter(Context context, int width, int height) { super(context, width, height); }
        /**
         * Records and then delegates, so the view returned is the one the real adapter builds.
         */
        @Override public View getView(GeoElement geoElement) { selected.put(geoElement.getId(), false); return super.getView(geoElement); }
        @Override public View getSelectedView(GeoElement geoElement) { selected.put(geoElement.getId(), true); return super.getSelectedView(geoElement); }
    }

    /**
     * A GoogleMap around a recording fake of its delegate, as Play services hands one to
     * onMapReady; the factories that need Play services get fakes too.
     */
    static class FakeMap implements InvocationHandler {
        /**
         * Ids are "m0", "m1", ... in insertion order; entries are never removed, so an id is never
         * reused and a re-added element gets a fresh one.
         */
        final Map<String, zzt> markers = new LinkedHashMap<>();
        final Map<String, String> titles = new LinkedHashMap<>();
        /**
         * Ids of markers that got remove(), in call order; their entries stay in markers and
         * titles.
         */
        final List<String> removed = new ArrayList<>();
        /**
         * Each animateCamera target in order; other camera calls are not recorded.
         */
        final List<LatLng> cameraTargets = new ArrayList<>();
        zzar markerClickListener;
        zzaj mapClickListener;
        /**
         * The GoogleMap forwards its calls to this proxy, so they end in invoke below.
         */
        final GoogleMap map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));

        FakeMap() {
            // A one-argument factory call answers with its argument wrapped, so a later unwrap
            // gives back e.g. the CameraPosition passed in; animateCamera below relies on that.
            InvocationHandler wrapping = (proxy, method, args) -> args != null && args.length == 1 ? ObjectWrapper.wrap(args[0]) : standard(proxy, method, args);
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, wrapping));
            BitmapDescriptorFactory.zza(proxy(zze.class, wrapping));
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "addMarker":
                    // The id comes from the count before insertion, so the first marker is m0.
                    String id = "m" + markers.size();
                    // Each marker proxy answers getId with its id and remove by recording the id
                    // (the boolean from add is dropped for a void call); anything else goes to
                    // standard.
                    markers.put(id, proxy(zzt.class, (marker, markerMethod, markerArgs) ->
                            markerMethod.getName().equals("getId") ? id
                                    : markerMethod.getName().equals("remove") ? (Object) removed.add(id)
                                    : standard(marker, markerMethod, markerArgs)));
                    // The title is kept per id so tests can find markers by the title the code
                    // under test gave them.
                    titles.put(id, ((MarkerOptions) args[0]).getTitle());
                    return markers.get(id);
                case "setOnMarkerClickListener": markerClickListener = (zzar) args[0]; return null;
                case "setOnMapClickListener": mapClickListener = (zzaj) args[0]; return null;
                // The argument is a wrapper made by the factory proxy above, so unwrapping yields
                // the CameraPosition whose target is recorded.
                case "animateCamera": cameraTargets.add(((CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0])).target); return null;
            }
            // Calls not named above get standard's identity or default answers.
            return standard(proxy, method, args);
        }

        /** The id of the last marker added with that title. */
        String markerOf(String title) {
            // Scans every entry and keeps the last match, so the newest marker with a repeated
            // title wins; null when none matches.
            String id = null;
            for (Map.Entry<String, String> entry : titles.entrySet())
                if (entry.getValue().equals(title)) id = entry.getKey();
            return id;
        }

        /**
         * Calls the listener captured from setOnMarkerClickListener with the stored marker proxy;
         * throws NullPointerException if none was set.
         */
        void clickMarker(String id) throws Exception { markerClickListener.zza(markers.get(id)); }

        /**
         * Every map click lands at (LAT, LON).
         */
        void clickMap() throws Exception { mapClickListener.onMapClick(new LatLng(LAT, LON)); }

        /** Object's methods by identity; zzj(other) is a marker's equals and zzj() its hash. */
        private static Object standard(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // The args != null test separates the one-argument zzj from the no-argument one, which
            // falls through to the hash below.
            if (name.equals("equals") || (name.equals("zzj") && args != null)) return proxy == args[0];
            if (name.equals("hashCode") || name.equals("zzj")) return System.identityHashCode(proxy);
            if (name.equals("toString")) return "fake";
            Class<?> type = method.getReturnType();
            // Any other method returns false, 0 or 0f for those primitive return types and null
            // otherwise, including for void.
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : null;
        }

        @SuppressWarnings("unchecked")
        private static <T> T proxy(Class<T> type, InvocationHandler handler) {
            // The unchecked cast holds because the proxy implements exactly the requested
            // interface.
            return (T) Proxy.newProxyInstance(GeoTestKit.class.getClassLoader(), new Class<?>[]{type}, handler);
        }
    }
}
