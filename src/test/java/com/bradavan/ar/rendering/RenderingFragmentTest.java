/*
 * Runs both rendering fragments inside a Robolectric activity with the licensed engine shadows,
 * and calls BradavanRenderer's surface and frame callbacks directly, as the GL thread would. The
 * engine shadows keep static counters and recorded arguments, so setup resets them and the tests
 * read them after each step. The fragment test reaches the renderer through the texture view's
 * private field and calls fragment methods by name. It checks that pausing drops the view and
 * stops video, and that frames reach the engine only while the renderer is active and image
 * processing runs.
 */
package com.bradavan.ar.rendering;

import static com.bradavan.ar.rendering.RenderingTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.ViewGroup;

import com.bradavan.ar.recognition.RecognitionManager;
import com.bradavan.ar.rendering.data.models.MediaElement;
import com.bradavan.ar.rendering.video.TexturePlayback.MEDIA_STATE;
import com.bradavan.stubs.engine.LicensedEngine;
import com.bradavan.stubs.engine.ShadowARNativeWrapper;
import com.bradavan.stubs.engine.ShadowGeoNativeWrapper;
import com.bradavan.stubs.engine.ShadowRenderingNativeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * The rendering fragments in an activity, and the renderer's frame path as the GL thread runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedEngine.class)
public class RenderingFragmentTest {
    /** What the GL thread hands the renderer; the renderer only clears with it. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (proxy, method, args) -> null);

    /**
     * The shadows' recorded state is static and would carry over between tests without these
     * resets.
     */
    @Before
    public void setUp() {
        ShadowRenderingNativeWrapper.reset();
        ShadowARNativeWrapper.reset();
        clearVideos();
    }

    /**
     * Looks only at the direct children of the fragment's root view, and returns null once the
     * fragment has dropped its texture view, as after a pause.
     */
    private static BradavanTextureView textureView(Fragment fragment) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof BradavanTextureView)
                return (BradavanTextureView) root.getChildAt(i);
        return null;
    }

    /**
     * Reads the private _renderer field by reflection, so renaming that field breaks this helper.
     */
    private static BradavanRenderer renderer(BradavanTextureView view) throws Exception {
        Field field = BradavanTextureView.class.getDeclaredField("_renderer");
        field.setAccessible(true);
        return (BradavanRenderer) field.get(view);
    }

    /** The two fragments share these methods but no type that declares them. */
    private static void call(Fragment fragment, String name, Object... args) throws Exception {
        // Invokes every public method with this name, inherited ones included. A name that matches
        // nothing calls nothing, and arguments that fit no matching method make invoke throw.
        for (Method method : fragment.getClass().getMethods())
            if (method.getName().equals(name))
                method.invoke(fragment, args);
    }

    @Test
    public void fragmentsShowTheSceneWhileResumedAndPassSettingsToTheEngine() throws Exception {
        // Every media source reports a 10,000 ms duration and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (Fragment fragment : new Fragment[]{new RenderingFragment(), new GeoRenderingFragment()}) {
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            Activity activity = controller.get();
            // The geo fragment needs the sensors a phone has.
            SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
            for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE})
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            // commitNow attaches the fragment synchronously, so its view and data folders exist
            // for the asserts right after.
            activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            for (String folder : new String[]{"assets", "media", "files"})
                assertTrue(new File(RecognitionManager.getAppDataPath(activity) + folder).isDirectory());
            assertNotNull(textureView(fragment));

            // Puts a local file for media v1 in place, so VideoCreated finds it without a
            // download.
            write(new File(MediaElement.getLocalFilePath(activity, "v1")).getParentFile(), "v1", "video");
            RenderingNativeWrapper.VideoCreated("s1", "vid1", "", "v1", true);
            // Lets work queued on the main looper run before the pause.
            ShadowLooper.idleMainLooper();
            controller.pause();
            assertNull(textureView(fragment));
            assertEquals(MEDIA_STATE.STOPPED, RenderingNativeWrapper.VideoAssets.get("vid1").getVideo().getStatus());
            clearVideos();
            controller.resume();
            // Resume puts a texture view back, and the renderer is fetched from that view.
            BradavanRenderer renderer = renderer(textureView(fragment));
            // Marked active, so that only the image-processing switch decides whether a frame is
            // drawn.
            renderer.IsActive = true;
            // 512L << 20 is 536,870,912 bytes (512 MiB), which the shadow records as the engine's
            // free RAM.
            call(fragment, "SetFreeRAM", 512L << 20);
            call(fragment, "StopImageProcessing");
            assertEquals(512L << 20, ShadowRenderingNativeWrapper.freeRam);
            // With image processing stopped, the frame reaches no engine render call, so the
            // counter stays 0.
            renderer.onDrawFrame(GL);
            assertEquals(0, ShadowRenderingNativeWrapper.frames);
            call(fragment, "StartImageProcessing");
            renderer.onDrawFrame(GL);
            assertEquals(1, ShadowRenderingNativeWrapper.frames);
            // Resets the static counter so the next fragment's check starts from 0.
            ShadowRenderingNativeWrapper.frames = 0;
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void rendererSetsUpChangesDrawsAndResetsWithAnglesFromOrientationAndRotation() {
        Context context = RuntimeEnvironment.getApplication();
        BradavanRenderer renderer = new BradavanRenderer();
        renderer.setContext(context);
        renderer.onSurfaceCreated(GL, null);
        assertNotNull(ShadowRenderingNativeWrapper.initProjection);

        // Portrait configuration with display rotation 90 gives angle 270 both in the rendering
        // call (index 6) and in the geo camera projection (index 4).
        RuntimeEnvironment.setQualifiers("port");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        renderer.onSurfaceChanged(GL, 1080, 1920);
        assertEquals(270, ShadowRenderingNativeWrapper.rendering[6]);
        assertEquals(270, ShadowGeoNativeWrapper.projectionCamera[4]);
        // While inactive, drawing renders no viewport.
        renderer.onDrawFrame(GL);
        assertNull(ShadowARNativeWrapper.renderedViewport());
        renderer.IsActive = true;
        renderer.onDrawFrame(GL);
        // The viewport is recorded as width, height and the 270 angle set by onSurfaceChanged.
        assertArrayEquals(new int[]{1080, 1920, 270}, ShadowARNativeWrapper.renderedViewport());
        assertEquals(1, ShadowRenderingNativeWrapper.frames);

        // Destroying the surface resets the rendering engine once.
        renderer.onSurfaceDestroyed();
        assertEquals(1, ShadowRenderingNativeWrapper.resetCount);
        // Landscape with rotation 270 gives 180 to rendering but 90 to the geo camera, so the two
        // angles do not move together.
        RuntimeEnvironment.setQualifiers("land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        renderer.onSurfaceChanged(GL, 1080, 1920);
        assertEquals(180, ShadowRenderingNativeWrapper.rendering[6]);
        assertEquals(90, ShadowGeoNativeWrapper.projectionCamera[4]);
    }
}
