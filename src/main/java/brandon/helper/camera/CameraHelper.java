/*
 * Abstract contract for camera backends: start and stop drive capture, WIDTH by HEIGHT frames
 * reach the PreviewListener, and an optional SurfaceView set before start shows the preview.
 */
package brandon.helper.camera;

import android.view.SurfaceView;

public abstract class CameraHelper {
    /**
     * 相机预览的数据回调
     */
    public interface PreviewListener {
        void preview(byte[] data);
    }

    /**
     * Frame size in pixels.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public abstract void start();
    public abstract void stop();

    public PreviewListener previewListener = null;



    public abstract void setPreviewListener(PreviewListener mPreviewListener);
    public abstract void setSurfaceView(SurfaceView mCameraView);
    public SurfaceView surfaceView;
}
