package com.bradavan.stubs.engine;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.ARNativeWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only engine: the shipped stand-in, but InitRecognition and CheckLicense accept the licence. Used by
 * tests with @Config(shadows = LicensedEngine.class); nothing outside src/test uses it.
 */
@Implements(ARNativeWrapper.class)
public class LicensedEngine extends ShadowARNativeWrapper {

    @Implementation
    protected static int InitRecognition(AssetManager assetManager, String path, int cameraFrameWidth, int cameraFrameHeight,
                                         float screenInches, int processWidth, int processHeight, int threads) {
        ShadowARNativeWrapper.InitRecognition(assetManager, path, cameraFrameWidth, cameraFrameHeight, screenInches, processWidth, processHeight, threads);
        return 1;
    }

    @Implementation
    protected static boolean CheckLicense(AssetManager assetManager) {
        return true;
    }
}
