package com.bradavan.ar.geo;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.bradavan.ar.geo.GeoTestKit.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The map (job 4) with the real play-services classes and a GoogleMap handed over as Play services
 * does; the set differences of updateUI.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapManagerTest {

    private final GeoElement a = new GeoElement("a", "A", at(100, 0));
    private final GeoElement b = new GeoElement("b", "B", at(200, 90));
    private final GeoTestKit.MapListener listener = new GeoTestKit.MapListener();
    private GeoTestKit.RecordingAdapter adapter;
    private GoogleMapManager manager;
    private GeoTestKit.FakeMap map;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new GeoTestKit.RecordingAdapter(activity, 30, 43);
        manager = new GoogleMapManager(activity, adapter, listener);
        map = new GeoTestKit.FakeMap();
    }

    private static Set<GeoElement> set(GeoElement... elements) {
        return new HashSet<>(Arrays.asList(elements));
    }

    @Test
    public void mapShowsElementsSelectionAndUser() throws Exception {
        manager.updateUI(set(a, b));
        manager.onLocationChanged(at(0, 0));
        assertTrue(map.markers.isEmpty());

        manager.onMapReady(map.map);
        assertTrue(manager.isReady());
        assertEquals(2, map.markers.size());
        assertEquals(Arrays.asList("map ready"), listener.calls);
        // The fix received before the map was ready zooms once; later fixes leave the camera.
        manager.onLocationChanged(at(50, 0));
        assertEquals(1, map.cameraTargets.size());
        assertEquals(GeoTestKit.LAT, map.cameraTargets.get(0).latitude, 1e-9);
        manager.setAutomaticZoomOnUser(true);
        manager.onLocationChanged(at(60, 0));
        manager.onLocationChanged(at(70, 0));
        assertEquals(3, map.cameraTargets.size());

        map.clickMarker(map.markerOf("A"));
        assertTrue(adapter.selected.get("a"));
        map.clickMap();
        assertFalse(adapter.selected.get("a"));
        // Each click names the map manager as its caller, so GeoLocationManager mirrors it on the AR view only.
        assertEquals(Arrays.asList("map ready", "a selected by GoogleMapManager", "deselected by GoogleMapManager"), listener.calls);
    }

    @Test
    public void updatesReplaceOnlyTheElementsThatChanged() throws Exception {
        manager.onMapReady(map.map);
        manager.updateUI(set(a, b));
        String markerOfA = map.markerOf("A");
        String markerOfB = map.markerOf("B");
        manager.selectMarker(b);

        GeoElement sameB = new GeoElement("b", "B", at(200, 90));
        GeoElement movedA = new GeoElement("a", "A", at(300, 0));
        GeoElement c = new GeoElement("c", "C", at(100, 180));
        manager.updateUI(set(sameB, movedA, c));

        // A moved: its marker is replaced; C is new; B is untouched and stays selected.
        assertEquals(Arrays.asList(markerOfA), map.removed);
        assertEquals(4, map.markers.size());
        assertEquals(markerOfB, map.markerOf("B"));
        manager.deselectMarker();
        assertFalse(adapter.selected.get("b"));
        map.clickMarker(map.markerOf("A"));
        assertEquals("a selected by GoogleMapManager", listener.calls.get(listener.calls.size() - 1));
        // resetSelected gives the selected icon back to the element tapped on the map.
        adapter.selected.clear();
        manager.resetSelected();
        assertEquals(Collections.singletonMap("a", true), adapter.selected);

        manager.updateUI(set(c));
        assertEquals(3, map.removed.size());
        // The selected element is gone; a tap on the map still deselects.
        map.clickMap();
        assertEquals("deselected by GoogleMapManager", listener.calls.get(listener.calls.size() - 1));
    }
}
