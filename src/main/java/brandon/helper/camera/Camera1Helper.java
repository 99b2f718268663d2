/*
 * Wraps the legacy Android camera API as one shared instance that streams 1280x720 NV21 preview
 * frames to a listener. start opens camera 0 and binds the preview to the SurfaceView's holder, or
 * to an offscreen SurfaceTexture when no SurfaceView is set. init then sets the size and
 * orientation and registers the buffered frame callback. Each frame passes through onPreviewFrame
 * to the listener before its buffer is queued again. setSurfaceView takes effect only if called
 * before start, while the listener is read on every frame and can change at any time.
 */
package brandon.helper.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class Camera1Helper extends CameraHelper implements Camera.PreviewCallback {
    private Camera mCamera;
    private String TAG = Camera1Helper.class.getSimpleName();
    private SurfaceHolder surfaceHolder;
    /**
     * Created only when null and never cleared by stop, so later starts reuse the same texture.
     */
    private SurfaceTexture surfaceTexture;

    private static final Camera1Helper ourInstance = new Camera1Helper();

    public static Camera1Helper getInstance() {
        return ourInstance;
    }

    /**
     * 如果不设置 SurfaceView，预览画面不会显示，只通过离屏 SurfaceTexture 回调数据
     * @param surfaceView 显示预览画面的 SurfaceView
     */
    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    private Camera1Helper() {
    }

    @Override
    public void start() {
        // While a camera is open, start does nothing; call stop first to switch between
        // SurfaceView and offscreen output.
        if (mCamera == null) {
            if (surfaceView != null) {
                surfaceHolder = surfaceView.getHolder();
                mCamera = Camera.open(0);
                try {
                    // An IOException here is only printed, and init still runs.
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                init();
            } else {
                mCamera = Camera.open(0);
                if (surfaceTexture==null){
                    surfaceTexture = new SurfaceTexture(-1);
                }
                try {
                    mCamera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                init();
            }

        }
    }

    /**
     * The preview size must be applied before startPreview; the 90 degree rotation changes only
     * the displayed preview, not the bytes passed to the callback.
     */
    void init() {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(WIDTH, HEIGHT);
        mCamera.setParameters(parameters);

        mCamera.setDisplayOrientation(90);
        mCamera.startPreview();
        // Only one buffer is queued. It holds one 1280x720 NV21 frame: 921600 pixels * 12 bits / 8
        // = 1382400 bytes.
        mCamera.setPreviewCallbackWithBuffer(this);
        // 一帧 1280x720 NV21 数据的缓冲区
        mCamera.addCallbackBuffer(new byte[WIDTH * HEIGHT * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
    }

    @Override
    public void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The single buffer must be handed back or no further frames arrive. It goes back once the
        // listener returns, so later frames refill an array that the listener keeps.
        if (previewListener != null) {
            previewListener.preview(data);
        }
        camera.addCallbackBuffer(data);
    }

    @Override
    public void setPreviewListener(PreviewListener mPreviewListener) {
        previewListener = mPreviewListener;
    }
}
