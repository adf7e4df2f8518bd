/*
 * Tests DiscoverFragment in DISCOVER storage mode, on top of the activity, listener and options
 * that ArTest provides. Each test adds a fresh fragment and starts recognition with a listener
 * that logs found and lost ids. It then fires interest points through ShadowDiscoverNativeWrapper.
 * list() flattens GetInterestPointList, so the fragment's list can be compared with the listener
 * log. The first test also covers model loading and the fragment's pause, resume and removal.
 */
package com.bradavan.discover;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.DISCOVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradavan.ar.recognition.ARNativeWrapper;
import com.bradavan.ar.recognition.ArTest;
import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.recognition.items.InterestPoint;
import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;
import com.bradavan.stubs.engine.ShadowDiscoverNativeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class DiscoverTest extends ArTest {
    private DiscoverFragment discover;
    /**
     * The listener log in call order, holding entries such as "found 7" or "lost 7".
     */
    private final List<String> points = new ArrayList<String>();
    private final IDiscoverListener discoverListener = new IDiscoverListener() {
        public void InterestPointFound(int id) { points.add("found " + id); }
        public void InterestPointLost(int id) { points.add("lost " + id); }
    };

    @Before
    public void addDiscoverFragment() {
        // Cleared before each test because it is assigned through the class and would otherwise
        // keep points from an earlier test.
        DiscoverNativeWrapper.interest_points = null;
        discover = new DiscoverFragment();
        // commitNow adds the fragment synchronously, before startRecognition is called.
        activity.getFragmentManager().beginTransaction().add(discover, "discover").commitNow();
        discover.startRecognition(options(DISCOVER, CONTINUOUS_SCAN), listener, discoverListener);
    }

    /**
     * Each point becomes "internal public x,y;", e.g. "7 poi-7 10.0,20.0;", in list order.
     */
    private String list() {
        StringBuilder text = new StringBuilder();
        for (InterestPoint point : discover.GetInterestPointList())
            text.append(point.getInternalID()).append(' ').append(point.getPublicID()).append(' ')
                    .append(point.getX()).append(',').append(point.getY()).append(';');
        return text.toString();
    }

    @Test
    public void interestPointsReachTheListenerAndTheList() throws Exception {
        // Only shops.model exists in the app data folder, so it loads and parks.model does not.
        File model = new File(RecognitionManager.getAppDataPath(activity) + "shops.model");
        model.createNewFile();
        assertTrue(discover.LoadDiscoverModel("shops.model"));
        assertFalse(discover.LoadDiscoverModel("parks.model"));
        // The native mode reads back as 4 after the model load, and the same value is expected
        // again after resume.
        assertEquals(4, ShadowARNativeWrapper.mode());

        ShadowDiscoverNativeWrapper.interestPointFound(7, "poi-7", 10f, 20f);
        ShadowDiscoverNativeWrapper.interestPointFound(8, "poi-8", 30f, 40f);
        assertEquals("7 poi-7 10.0,20.0;8 poi-8 30.0,40.0;", list());
        ShadowDiscoverNativeWrapper.interestPointLost(7);
        assertEquals("8 poi-8 30.0,40.0;", list());
        assertEquals(Arrays.asList("found 7", "found 8", "lost 7"), points);

        // A pause stops the search; the resume starts discover again with its listener.
        discover.onPause();
        assertFalse(ARNativeWrapper.RecognitionRunning());
        discover.onResume();
        assertTrue(ARNativeWrapper.RecognitionRunning());
        assertEquals(4, ShadowARNativeWrapper.mode());
        // A point found after resume still reaches discoverListener, so the resume keeps the
        // listener that was passed to startRecognition.
        ShadowDiscoverNativeWrapper.interestPointFound(9, "poi-9", 1f, 2f);
        assertEquals("found 9", points.get(points.size() - 1));

        // Removing the fragment stops and drops its manager.
        activity.getFragmentManager().beginTransaction().remove(discover).commitNow();
        assertFalse(ARNativeWrapper.RecognitionRunning());
    }

    @Test
    public void aLossRemovesEveryEntryOfThatPoint() {
        ShadowDiscoverNativeWrapper.interestPointFound(7, "poi-7", 10f, 20f);
        ShadowDiscoverNativeWrapper.interestPointFound(8, "poi-8", 30f, 40f);
        // A second find of 7 adds another entry rather than replacing the first, and both entries
        // show the newer position 11,21.
        ShadowDiscoverNativeWrapper.interestPointFound(7, "poi-7", 11f, 21f);
        assertEquals("7 poi-7 11.0,21.0;8 poi-8 30.0,40.0;7 poi-7 11.0,21.0;", list());
        // One loss removes both entries for 7 but logs a single lost event.
        ShadowDiscoverNativeWrapper.interestPointLost(7);
        assertEquals("8 poi-8 30.0,40.0;", list());
        assertEquals(Arrays.asList("found 7", "found 8", "found 7", "lost 7"), points);
    }
}
