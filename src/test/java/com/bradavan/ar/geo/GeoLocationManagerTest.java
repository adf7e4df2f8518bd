/*
 * Drives GeoLocationManager under Robolectric with three shadow sensors and reads back what
 * reached the native wrapper through ShadowGeoNativeWrapper's static fields. setUp resets that
 * state and registers the accelerometer, magnetometer and gyroscope. manager builds and inits a
 * manager wired to the shared recording listener, and reading feeds it one sensor event. The first
 * test finds which readings must arrive before the recorded orientation timestamp moves. The
 * second taps the AR view and the map and checks which element each view's adapter then renders as
 * selected.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bradavan.stubs.engine.ShadowGeoNativeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Arrays;

import static com.bradavan.ar.geo.GeoTestKit.at;
import static com.bradavan.ar.geo.GeoTestKit.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of GeoLocationManager: which sensors gate ComputeOrientation, and selection mirrored
 * between the AR view and the map by the caller's class.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationManagerTest {

    /**
     * One listener for the whole test instance; manager() attaches it to every manager built, so
     * tests that count its calls clear it first or read only its last entries.
     */
    private final GeoTestKit.GeoListener listener = new GeoTestKit.GeoListener();
    private Activity activity;
    private SensorManager sensors;

    @Before
    public void setUp() {
        // Custom shadows keep their static state from test to test.
        ShadowGeoNativeWrapper.reset();
        // A started activity, because init takes it and the sensor service is looked up from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager starts with no sensors; adding all three lets
        // getDefaultSensor find each type until the gyroscope case removes one.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE})
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
    }

    /**
     * The listener is attached before init; the no-gyroscope case expects the missing-sensor
     * report to be there as soon as this returns.
     */
    private GeoLocationManager manager(MarkerViewAdapter arAdapter, MarkerViewAdapter mapAdapter, RelativeLayout container) {
        GeoLocationManager manager = new GeoLocationManager();
        manager.setGeoListener(listener);
        manager.init(activity, arAdapter, mapAdapter, container);
        return manager;
    }

    private void reading(GeoLocationManager manager, int type, long timestamp) {
        // The accelerometer gets gravity along y (an upright device); every other type, gyroscope
        // included, gets the fieldFacing(0) vector, since these checks look only at timestamps and
        // stored accelerometer values.
        float[] values = type == Sensor.TYPE_ACCELEROMETER ? new float[]{0, 9.81f, 0} : new float[]{0, -40, -20};
        manager.onSensorChanged(event(type, timestamp, values));
    }

    @Test
    public void orientationWaitsForAReadingOfEachNeededSensor() {
        MarkerViewAdapter adapter = new MarkerViewAdapter(activity, 51, 73);
        GeoLocationManager manager = manager(adapter, adapter, new RelativeLayout(activity));
        reading(manager, Sensor.TYPE_ACCELEROMETER, 1);
        reading(manager, Sensor.TYPE_MAGNETIC_FIELD, 2);
        // The accelerometer values are passed through even while orientation still waits; a delta
        // of 0 demands exact equality.
        assertArrayEquals(new float[]{0, 9.81f, 0}, ShadowGeoNativeWrapper.accelerometer, 0);
        // 0 means nothing computed yet: setUp reset the shadow and the gyroscope has not reported.
        assertEquals(0, ShadowGeoNativeWrapper.orientationTimestamp);
        reading(manager, Sensor.TYPE_GYROSCOPE, 3);
        // With all three present, the computation carries the timestamp of the reading that
        // completed the set.
        assertEquals(3, ShadowGeoNativeWrapper.orientationTimestamp);
        // Every needed sensor reports again before the next computation.
        reading(manager, Sensor.TYPE_ACCELEROMETER, 4);
        reading(manager, Sensor.TYPE_GYROSCOPE, 5);
        // Accelerometer and gyroscope (4, 5) are not enough after a computation; the magnetometer
        // reading at 2 no longer counts.
        assertEquals(3, ShadowGeoNativeWrapper.orientationTimestamp);
        reading(manager, Sensor.TYPE_MAGNETIC_FIELD, 6);
        assertEquals(6, ShadowGeoNativeWrapper.orientationTimestamp);
        // A pause forgets the readings.
        reading(manager, Sensor.TYPE_ACCELEROMETER, 7);
        reading(manager, Sensor.TYPE_MAGNETIC_FIELD, 8);
        // Pause then resume drops the readings at 7 and 8, so the gyroscope at 9 completes
        // nothing.
        manager.onPause();
        manager.onResume();
        reading(manager, Sensor.TYPE_GYROSCOPE, 9);
        assertEquals(6, ShadowGeoNativeWrapper.orientationTimestamp);
        // Both modes off: no computation.
        manager.DisableGeoAR();
        manager.DisableGeoMap();
        // Three fresh readings (10 to 12) would otherwise complete a set, so the unchanged 6 shows
        // the modes gate the computation.
        reading(manager, Sensor.TYPE_ACCELEROMETER, 10);
        reading(manager, Sensor.TYPE_MAGNETIC_FIELD, 11);
        reading(manager, Sensor.TYPE_GYROSCOPE, 12);
        assertEquals(6, ShadowGeoNativeWrapper.orientationTimestamp);

        // Without a gyroscope the listener is told, with no dialog, and the accelerometer and the
        // magnetometer are enough.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        // Cleared so the assertion sees only what the new manager reports.
        listener.calls.clear();
        GeoLocationManager noGyro = manager(adapter, adapter, new RelativeLayout(activity));
        assertEquals(Arrays.asList("missing [Gyroscope]"), listener.calls);
        // ShadowAlertDialog keeps the last dialog shown in the test; null means none was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        reading(noGyro, Sensor.TYPE_ACCELEROMETER, 13);
        reading(noGyro, Sensor.TYPE_MAGNETIC_FIELD, 14);
        // Two sensors now complete the set, so the magnetometer at 14 triggers it.
        assertEquals(14, ShadowGeoNativeWrapper.orientationTimestamp);
    }

    @Test
    public void selectionIsMirroredOnTheOtherView() throws Exception {
        GeoTestKit.RecordingAdapter arAdapter = new GeoTestKit.RecordingAdapter(activity, 51, 73);
        // Each adapter records, per element id, whether it was last asked for the selected or the
        // plain view.
        GeoTestKit.RecordingAdapter mapAdapter = new GeoTestKit.RecordingAdapter(activity, 30, 43);
        RelativeLayout container = new RelativeLayout(activity);
        GeoLocationManager manager = manager(arAdapter, mapAdapter, container);
        // Play services hands the map to the manager's GoogleMapManager.
        Field field = GeoLocationManager.class.getDeclaredField("_googleMapManager");
        field.setAccessible(true);
        GeoTestKit.FakeMap map = new GeoTestKit.FakeMap();
        ((GoogleMapManager) field.get(manager)).onMapReady(map.map);
        // Both 100 m away, one due north and one 15 degrees east of it; the centre tap below (160,
        // 240) is expected to hit "ahead".
        manager.setGeoElements(Arrays.asList(new GeoElement("ahead", "Ahead", at(100, 0)), new GeoElement("beside", "Beside", at(100, 15))));
        manager.onLocationChanged(at(0, 0));
        // Bearing 0 turns the camera north; all three readings arrive, so orientation is computed.
        GeoTestKit.holdUpright(manager, 0, 1);
        View ar = container.getChildAt(1);
        // Laid out at 320x480 to match the bitmap that draw paints into.
        ar.layout(0, 0, 320, 480);
        draw(ar, arAdapter);

        // AR tap, then away from the markers: the map selects, then deselects.
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 240, 0));
        assertTrue(mapAdapter.selected.get("ahead"));
        // (5, 5) is a corner away from both markers, so the tap deselects and the map adapter is
        // asked for the plain view of "ahead".
        ar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(mapAdapter.selected.get("ahead"));
        // Map marker click, then away from the markers: the AR view selects, then deselects.
        map.clickMarker(map.markerOf("Beside"));
        // The AR adapter records only when drawn, so every check on it follows a fresh draw.
        draw(ar, arAdapter);
        assertTrue(arAdapter.selected.get("beside"));
        assertFalse(arAdapter.selected.get("ahead"));
        map.clickMap();
        draw(ar, arAdapter);
        assertFalse(arAdapter.selected.get("beside"));
        // Element clicks report their id and background clicks a fixed string, in the order AR
        // tap, AR miss, map marker, map click; only the last four calls are compared, so earlier
        // reports do not matter.
        assertEquals(Arrays.asList("clicked ahead", "camera or map clicked", "clicked beside", "camera or map clicked"),
                listener.calls.subList(listener.calls.size() - 4, listener.calls.size()));
    }

    /**
     * Clears the record first so it holds only what this draw asked for; an element not drawn has
     * no entry, and unboxing its null in assertTrue or assertFalse throws.
     */
    private static void draw(View view, GeoTestKit.RecordingAdapter adapter) {
        adapter.selected.clear();
        view.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    }
}
