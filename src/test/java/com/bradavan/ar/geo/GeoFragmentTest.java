/*
 * Runs GeoFragment inside a plain Activity under Robolectric, with the engine shadowed by
 * LicensedEngine and fine location granted. Each test first adds the sensors it wants, then starts
 * the fragment and idles the main looper. It then inspects the fragment's child views, the sensor
 * and location listeners registered with the shadowed managers, and the strings that the recording
 * GeoListener stores. Together the tests cover registration across pause, resume and destroy, the
 * dialog for a missing magnetometer, drawing and tapping an element, showing the map when looking
 * down, and turning AR and map off and on separately.
 */
package com.bradavan.ar.geo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.stubs.engine.LicensedEngine;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.bradavan.ar.geo.GeoTestKit.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GeoFragment in an activity, behind the licence check (jobs 1, 2, 3 and 5).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class GeoFragmentTest {

    /**
     * Records each callback as a string; the tests look for entries in it or read its last entry.
     */
    private final GeoTestKit.GeoListener listener = new GeoTestKit.GeoListener();
    private SensorManager sensors;
    private LocationManager locations;
    private ActivityController<Activity> controller;
    private GeoFragment fragment;

    @Before
    public void setUp() {
        // Granted in every test before a fragment is started, so that location updates can be
        // requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /**
     * Sensors are added first so that they exist when the fragment starts. commitNow attaches the
     * fragment at once, and idling the main looper runs whatever the start posted.
     */
    private void start(GeoFragment geoFragment, int... sensorTypes) {
        for (int type : sensorTypes)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        fragment = geoFragment;
        controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at the direct children of the fragment's root view; the null it gives when
     * nothing matches is how a test sees a view that has not been made yet.
     */
    private <T extends View> T child(Class<T> type) {
        ViewGroup container = (ViewGroup) fragment.getView();
        for (int i = 0; i < container.getChildCount(); i++)
            if (type.isInstance(container.getChildAt(i)))
                return type.cast(container.getChildAt(i));
        return null;
    }

    /**
     * Any registered listener counts as on, for sensors and for location alike.
     */
    private boolean sensorsOn() { return !shadowOf(sensors).getListeners().isEmpty(); }

    private boolean locationOn() { return !shadowOf(locations).getLocationUpdateListeners().isEmpty(); }

    /**
     * Reads the private field by reflection so the test can call the manager directly; if the
     * field is renamed, the test fails with an AssertionError.
     */
    private static GeoLocationManager manager(GeoFragment geoFragment) {
        try {
            Field field = GeoFragment.class.getDeclaredField("_geoLocationManager");
            field.setAccessible(true);
            return (GeoLocationManager) field.get(geoFragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return listener.calls.get(listener.calls.size() - 1);
    }

    @Test
    public void fragmentStartsWithSensorsAndLocationAndReleasesThem() {
        GeoFragment geoFragment = new GeoFragment();
        geoFragment.setGeoListener(listener);
        start(geoFragment, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        assertNotNull(child(AugmentedView.class));
        assertNotNull(child(ArrowView.class));
        // A single sensor listener is expected, not one for each of the three sensors.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertTrue(locationOn());
        assertTrue(listener.calls.contains("top"));
        // The only check against missing-sensor reports is that no recorded call mentions
        // "missing".
        assertFalse(listener.calls.toString().contains("missing"));

        // Pausing must drop both kinds of listener and resuming must add them back; after destroy
        // both stay off.
        controller.pause();
        assertFalse(sensorsOn() || locationOn());
        controller.resume();
        assertTrue(sensorsOn() && locationOn());
        controller.pause().stop().destroy();
        assertFalse(sensorsOn() || locationOn());
    }

    @Test
    public void missingSensorsAreReported() {
        // No magnetometer: a dialog; the views and location come once the user acknowledges it
        // (a missing gyroscope: see GeoLocationManagerTest).
        GeoFragment geoFragment = new GeoFragment();
        geoFragment.setGeoListener(listener);
        // No magnetometer is added here, so this is the start that must report it.
        start(geoFragment, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        assertTrue(listener.calls.contains("missing [Magnetometer]"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(child(AugmentedView.class));
        assertFalse(locationOn());
        // The shown dialogs are acknowledged newest first, each through its positive button, and
        // the looper is then idled so the postponed views and location updates can appear.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs)
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(child(AugmentedView.class));
        assertTrue(locationOn());
    }

    @Test
    public void elementsFollowLocationAndOrientationAndLookingDownShowsTheMap() {
        // GPS is enabled so that the location simulated below reaches the fragment.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GeoTestKit.RecordingAdapter arAdapter = new GeoTestKit.RecordingAdapter(RuntimeEnvironment.getApplication(), 51, 73);
        GeoFragment geoFragment = new GeoFragment();
        // The AR adapter records what it draws; the second adapter, with other sizes, serves the
        // map.
        geoFragment.setMarkerViewAdapters(arAdapter, new MarkerViewAdapter(RuntimeEnvironment.getApplication(), 30, 43));
        start(geoFragment, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        // Listener and elements given after creation are applied.
        geoFragment.setGeoListener(listener);
        geoFragment.setGeoElements(Collections.singletonList(new GeoElement("ahead", "Ahead", at(100, 0))));

        shadowOf(locations).simulateLocation(LocationManager.GPS_PROVIDER, at(0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.calls.contains("location"));
        SensorEventListener sensorListener = shadowOf(sensors).getListeners().get(0);
        // The single registered listener is fed readings directly, so the fragment computes the
        // orientation from them.
        GeoTestKit.holdUpright(sensorListener, 0, 1);
        AugmentedView ar = child(AugmentedView.class);
        ar.draw(new Canvas(Bitmap.createBitmap(ar.getWidth(), ar.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Collections.singleton("ahead"), arAdapter.selected.keySet());

        // A tap in the corner, away from the element, reports a click on the camera or map rather
        // than on an element.
        assertEquals("camera or map clicked", tap(ar, 1, 1));
        assertEquals("clicked ahead", tap(ar, ar.getWidth() / 2f, ar.getHeight() / 2f));
        assertEquals(View.VISIBLE, child(ArrowView.class).getVisibility());
        // Looking down must add a MapFragment and hide the arrow; holding the device upright again
        // shows the arrow.
        GeoTestKit.lookDown(sensorListener, 2);
        shadowOf(Looper.getMainLooper()).idle();
        boolean mapAdded = false;
        for (Fragment added : controller.get().getFragmentManager().getFragments())
            mapAdded |= added instanceof MapFragment;
        assertTrue(mapAdded);
        assertEquals(View.INVISIBLE, child(ArrowView.class).getVisibility());
        GeoTestKit.holdUpright(sensorListener, 0, 3);
        assertEquals(View.VISIBLE, child(ArrowView.class).getVisibility());
    }

    @Test
    public void sensorsAndLocationStopOnlyWhenArAndMapAreBothOff() {
        GeoFragment geoFragment = new GeoFragment();
        geoFragment.setGeoListener(listener);
        start(geoFragment, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE);
        // Turning off AR only hides its view; sensors and location stay on while the map is still
        // enabled.
        geoFragment.DisableGeoAR();
        assertEquals(View.INVISIBLE, child(AugmentedView.class).getVisibility());
        assertTrue(sensorsOn() && locationOn());
        geoFragment.DisableGeoMap();
        assertFalse(sensorsOn() || locationOn());
        // New parameters and a location query while both are off start no updates.
        geoFragment.setLocationUpdateParameters(5000, 2);
        manager(geoFragment).getUserCurrentLocation();
        assertFalse(locationOn());
        // Enabling the map alone is enough to start sensors and location again.
        geoFragment.EnableGeoMap();
        assertTrue(sensorsOn() && locationOn());
        geoFragment.EnableGeoAR();
        assertEquals(View.VISIBLE, child(AugmentedView.class).getVisibility());

        // Called while updates are running, the parameters reach a new GPS request; its interval
        // of 5000 ms and minimum distance of 2 m show that the first argument is milliseconds and
        // the second metres.
        geoFragment.setLocationUpdateParameters(5000, 2);
        List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(5000, requests.get(requests.size() - 1).getIntervalMillis());
        assertEquals(2, requests.get(requests.size() - 1).getMinUpdateDistanceMeters(), 0);
        // The auto-zoom setting is only checked to be readable back.
        geoFragment.setAutoZoomOnUser(true);
        assertTrue(geoFragment.isAutoZoomOnUser());
    }
}
