/*
 * Checks that with a refused licence the activity from ArTest is already finishing at launch, the
 * native wrapper stays uninitialised, and a later request for local continuous scanning still
 * leaves recognition off.
 */
package com.bradavan.ar.recognition;

import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionMode.CONTINUOUS_SCAN;
import static com.bradavan.ar.recognition.RecognitionOptions.RecognitionStorage.LOCAL;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the shipped engine stand-in, which refuses the licence. */
@RunWith(RobolectricTestRunner.class)
public class RefusedLicenceTest extends ArTest {

    @Test
    public void launchedActivityMeetsTheRefusedLicenceAndFinishes() {
        assertTrue(activity.isFinishing());
        assertFalse(RecognitionManager.NativeWrapperInitialized);
        activity.startRecognition(options(LOCAL, CONTINUOUS_SCAN));
        assertFalse(ARNativeWrapper.RecognitionRunning());
    }
}
