/*
 * Drives AugmentedView under Robolectric with a fixed layout and three elements. Orientation is
 * set through GeoNativeWrapper and position through onLocationChanged. Each check then reads two
 * things: which element ids the recording adapter was asked to draw, and what the map listener
 * last recorded after a tap at a screen point. Orientation and location persist between steps, so
 * the steps of the single test depend on their order.
 */
package com.bradavan.ar.geo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.bradavan.ar.geo.GeoTestKit.at;
import static org.junit.Assert.assertEquals;

/**
 * The AR projection: an element ahead of, behind and beside the user, as the user turns and moves.
 */
@RunWith(RobolectricTestRunner.class)
public class AugmentedViewTest {

    /**
     * The expected tap positions below are derived from these sizes, so changing them moves every
     * expected point.
     */
    private static final int WIDTH = 320, HEIGHT = 480;
    private final GeoElement ahead = new GeoElement("ahead", "Ahead", at(100, 0));
    private final GeoElement behind = new GeoElement("behind", "Behind", at(100, 180));
    private final GeoElement beside = new GeoElement("beside", "Beside", at(100, 15));
    private final GeoTestKit.MapListener listener = new GeoTestKit.MapListener();
    private GeoTestKit.RecordingAdapter adapter;
    private AugmentedView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new GeoTestKit.RecordingAdapter(activity, 51, 73);
        view = new AugmentedView(activity, adapter, new ArrowView(activity), listener);
        view.layout(0, 0, WIDTH, HEIGHT);
        // All three elements are given before any location or orientation is set, so what is drawn
        // depends only on the later calls.
        view.updateUI(new HashSet<>(Arrays.asList(ahead, behind, beside)));
    }

    /** The engine computes the orientation of a device held upright, its camera toward the bearing. */
    private static void face(double bearing) {
        float[] field = GeoTestKit.fieldFacing(bearing);
        GeoNativeWrapper.SetAcceleromenter(0, 9.81f, 0);
        GeoNativeWrapper.SetMagnetic(field[0], field[1], field[2]);
        GeoNativeWrapper.ComputeOrientation(1);
    }

    /** Ids of the elements drawn. */
    private Object drawn() {
        // The selected map keeps entries across draws, so it is cleared first and only this draw
        // counts.
        adapter.selected.clear();
        view.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
        return adapter.selected.keySet();
    }

    private String tap(float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The listener's calls list only grows, so the last entry is the reaction to this tap.
        return listener.calls.get(listener.calls.size() - 1);
    }

    @Test
    public void elementsAreDrawnWhereTheyLieFromTheUser() {
        face(0);
        view.onLocationChanged(at(0, 0));
        assertEquals(new HashSet<>(Arrays.asList("ahead", "beside")), drawn());
        // Ahead in the middle; 15 degrees to the right at 160 + f tan 15, f = 160 / tan 24 (48 degrees across).
        assertEquals("ahead selected by AugmentedView", tap(WIDTH / 2f, HEIGHT / 2f));
        // Worked numbers: f = 160 / tan 24° ≈ 160 / 0.4452 ≈ 359.4, and 359.4 × tan 15° ≈ 96.3,
        // which gives x ≈ 256.3.
        float besideX = (float) (WIDTH / 2f + WIDTH / 2f / Math.tan(Math.toRadians(24)) * Math.tan(Math.toRadians(15)));
        assertEquals("beside selected by AugmentedView", tap(besideX, HEIGHT / 2f));
        // The mirror point, x ≈ 63.7, lies 15° to the left, where no element is, so the tap
        // deselects.
        assertEquals("deselected by AugmentedView", tap(WIDTH - besideX, HEIGHT / 2f));

        face(180);
        // Facing south, the ahead and beside elements fall outside the 48° view, and only the
        // behind element remains drawn.
        assertEquals(Collections.singleton("behind"), drawn());
        assertEquals("behind selected by AugmentedView", tap(WIDTH / 2f, HEIGHT / 2f));

        // 200 m north every element lies behind a user facing north.
        face(0);
        view.onLocationChanged(at(200, 0));
        assertEquals(Collections.emptySet(), drawn());
        assertEquals("deselected by AugmentedView", tap(WIDTH / 2f, HEIGHT / 2f));
    }
}
