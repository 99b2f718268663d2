/*
 * Robolectric tests for the Camera1Helper singleton. start() opens camera 0 and shows the preview
 * on the SurfaceView's holder if one was set, or else on an internal surfaceTexture, and it queues
 * one callback buffer. Each frame goes to the preview listener before its buffer is queued again,
 * and stop() ends the preview and releases the camera. The tests read the helper's private mCamera
 * and surfaceTexture fields by reflection and inspect them through ShadowCamera, so those field
 * names must keep matching the helper.
 */
package brandon.helper.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Camera1HelperTest {
    private final Camera1Helper helper = Camera1Helper.getInstance();

    // The singleton outlives a test: each one starts with nothing set and leaves the camera stopped.
    @Before
    public void reset() {
        helper.setSurfaceView(null);
        helper.setPreviewListener(null);
    }

    @After
    public void stopCamera() {
        helper.stop();
    }

    /**
     * Returns null whenever the helper holds no open camera, as before any start or after stop().
     */
    private Camera camera() {
        return ReflectionHelpers.getField(helper, "mCamera");
    }

    /**
     * These checks hold for every start path: a display orientation of 90, a 1280 × 720 preview
     * and exactly one queued buffer.
     */
    private static void assertPreviewing(Camera camera) {
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertEquals(90, shadow.getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
        assertEquals(1, shadow.getAddedCallbackBuffers().size());
        // The buffer holds one frame at 12 bits per pixel: 1280 × 720 × 3 / 2 = 1382400 bytes.
        assertEquals(1382400, shadow.getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void offscreenPreview() {
        helper.start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // No SurfaceView was set, so no display is attached and the preview runs on the helper's
        // texture instead.
        assertNull(shadowOf(camera()).getPreviewDisplay());
        assertPreviewing(camera());
        Object texture = ReflectionHelpers.getField(helper, "surfaceTexture");
        assertNotNull(texture);

        helper.stop();
        helper.start();
        // stop() keeps the texture, so a restart reuses the same object rather than creating
        // another.
        assertSame(texture, ReflectionHelpers.getField(helper, "surfaceTexture"));
    }

    @Test
    public void previewOnSurfaceView() {
        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        helper.setSurfaceView(view);
        helper.start();
        assertSame(view.getHolder(), shadowOf(camera()).getPreviewDisplay());
        assertPreviewing(camera());
    }

    @Test
    public void framesReachTheListener() {
        List<byte[]> frames = new ArrayList<>();
        List<Integer> queuedDuringListener = new ArrayList<>();
        helper.setPreviewListener(data -> {
            frames.add(data);
            // Records how many buffers the shadow has been handed at the moment the listener runs,
            // which is before the helper gives back this frame's buffer.
            queuedDuringListener.add(shadowOf(camera()).getAddedCallbackBuffers().size());
        });
        helper.start();
        ShadowCamera shadow = shadowOf(camera());
        byte[] buffer = shadow.getAddedCallbackBuffers().get(0);

        // The same buffer is fed twice, as a camera would do when it keeps reusing its single
        // queued buffer.
        shadow.invokePreviewCallback(buffer);
        shadow.invokePreviewCallback(buffer);
        assertEquals(2, frames.size());
        assertSame(buffer, frames.get(1));
        // The buffer goes back only after the listener is done with it, so no frame refills it meanwhile.
        assertEquals(List.of(1, 2), queuedDuringListener);
        // The shadow lists every buffer handed back: the first, then one after each frame.
        assertEquals(3, shadow.getAddedCallbackBuffers().size());
        assertSame(buffer, shadow.getAddedCallbackBuffers().get(2));
    }

    @Test
    public void stopAndStartAgain() {
        helper.start();
        Camera first = camera();
        helper.stop();
        assertFalse(shadowOf(first).isPreviewing());
        // stop() must both end the preview and release the camera, so a later start can open a
        // camera again.
        assertTrue(shadowOf(first).isReleased());

        SurfaceView view = new SurfaceView(RuntimeEnvironment.getApplication());
        helper.setSurfaceView(view);
        helper.start();
        assertSame(view.getHolder(), shadowOf(camera()).getPreviewDisplay());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void harmlessMistakes() {
        // Stopping before any start must not throw, and it leaves no camera behind.
        helper.stop();
        assertNull(camera());

        helper.start();
        Camera camera = camera();
        // A second start keeps the camera that is already open and does not queue a second buffer.
        helper.start();
        assertSame(camera, camera());
        assertEquals(1, shadowOf(camera).getAddedCallbackBuffers().size());

        // No listener: the frame's buffer still goes back.
        byte[] buffer = shadowOf(camera).getAddedCallbackBuffers().get(0);
        shadowOf(camera).invokePreviewCallback(buffer);
        assertSame(buffer, shadowOf(camera).getAddedCallbackBuffers().get(1));
    }
}
