package com.evvivo.common.rendering.internal;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evvivo.common.rendering.RenderExtension;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Class to handle drawn frames of the camera and forward them to the SDK.
 * This class is also handling the display dimensions (width / height / rotation / ...) and forwards those values to the native SDK core.
 */
public class CameraRenderer implements GLSurfaceView.Renderer, RenderExtension {

    /**
     * Fallback angles are in degrees. The MIN/MAX pairs bound the horizontal and vertical angles
     * the camera may report before the defaults are used instead.
     */
    private static final float DEFAULT_HORIZONTAL_ANGLE = 54.0f;
    private static final float MIN_VIEW_ANGLE = 30.0f;
    private static final float MAX_VIEW_ANGLE = 75.0f;
    private static final float DEFAULT_VERTICAL_ANGLE = 42.0f;
    private static final float MIN_ALT_VIEW_ANGLE = 20.0f;
    private static final float MAX_ALT_VIEW_ANGLE = 60.0f;

    private Camera.Parameters _cameraParameters;
    private boolean _parametersChanged;
    private float _horizontalAngle;
    private float _verticalAngle;
    private final Display _windowDisplay;
    private Display display;
    private RenderExtension mCustomRenderer = null;
    /**
     * The nativeRenderer which the lifecycle and render calls are forwarded to.
     */
    private final NativeRenderer nativeRenderer;
    private SizeChangeListener _sizeListener;
    /**
     * To determine if the renderer has been resumed
     */
    public boolean resumed = false;
    /**
     * -1 matches no Surface rotation, so the first hasRotationChanged call always returns true.
     */
    private int _lastRotation = -1;
    private int displayMode;
    private Method getDisplayModeMethod;

    /**
     * Creates an instance of the class
     *
     * @param context          the context in use
     * @param nativeRenderer   nativeRenderer to used to forward calls to
     * @param customRenderer   custom render instance to extend this renderer
     * @param sizeChangeListener listener notified on surface size changes
     */
    public CameraRenderer(final Context context, final NativeRenderer nativeRenderer, final RenderExtension customRenderer, SizeChangeListener sizeChangeListener) {

        this._sizeListener = sizeChangeListener;
        this._windowDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.nativeRenderer = nativeRenderer;
        mCustomRenderer = customRenderer;
        displayMode = -1;

        try {
            // Looked up by reflection. When the method is absent it stays null, and the per-frame
            // query in onDrawFrame then ends in its empty catch.
            getDisplayModeMethod = _windowDisplay.getClass().getMethod("getDisplayMode");
        } catch (Exception ex) {
            getDisplayModeMethod = null;
        }
    }

    // Updates the field of view from the camera parameters, falling back to default angles if they are unusable
    private void updateFieldOfView() {
        boolean isFoVUsed = false;
        try {
            // Both getters are probed first. A NullPointerException from either one drops the
            // parameters, so the default angles below are used.
            if (_cameraParameters != null) {
                _cameraParameters.getHorizontalViewAngle();
                _cameraParameters.getVerticalViewAngle();
            }
        } catch (NullPointerException exception) {
            _cameraParameters = null;
        }
        if (_cameraParameters != null) {
            float horizontalAngle = 0.0f;
            float verticalAngle = 0.0f;
            try {
                horizontalAngle = _cameraParameters.getHorizontalViewAngle();
                verticalAngle = _cameraParameters.getVerticalViewAngle();

                //Additional adjustments if the parameters have zoom ratio
                if (_cameraParameters.isZoomSupported()) {
                    final List<Integer> zoomRatios = _cameraParameters.getZoomRatios();
                    final int zoom = _cameraParameters.getZoom();
                    final int zoomPercentage = zoomRatios.get(zoom);

                    // Zoom ratios are in hundredths (100 means 1x), so the half-angle tangent is
                    // divided by ratio/100. Example: 60 degrees at ratio 200 gives 2 * atan(0.577
                    // / 2) ≈ 32.2 degrees.
                    _horizontalAngle = (float) Math.toDegrees((Math.atan((100 * Math.tan(Math.toRadians(horizontalAngle) / 2)) / zoomPercentage)) * 2);
                    _verticalAngle = (float) Math.toDegrees((Math.atan((100 * Math.tan(Math.toRadians(verticalAngle) / 2)) / zoomPercentage)) * 2);
                } else {
                    _horizontalAngle = horizontalAngle;
                    _verticalAngle = verticalAngle;
                }

            } catch (final Exception e) {
                // -1 marks a failed read and forces the default angles below.
                _horizontalAngle = -1;
                _verticalAngle = -1;
                Log.d("WTGLSurfaceView", "Error getting FoV angles");
            }

            // The range check uses the raw camera angles, not the zoom-adjusted ones. A
            // zoom-narrowed angle below MIN_VIEW_ANGLE is therefore still kept.
            isFoVUsed = (_horizontalAngle != -1 && _verticalAngle != -1 && horizontalAngle >= MIN_VIEW_ANGLE && horizontalAngle <= MAX_VIEW_ANGLE
                    && verticalAngle >= MIN_ALT_VIEW_ANGLE && verticalAngle <= MAX_ALT_VIEW_ANGLE);
        }

        if (!isFoVUsed) {
            _horizontalAngle = DEFAULT_HORIZONTAL_ANGLE;
            if ((_cameraParameters != null) && (_cameraParameters.getPreviewSize() != null)) {
                // The vertical angle follows the preview aspect ratio. For a 640x480 preview: 54 *
                // 480 / 640 = 40.5 degrees.
                _verticalAngle = (_horizontalAngle * _cameraParameters.getPreviewSize().height) / _cameraParameters.getPreviewSize().width;
            } else {
                _verticalAngle = DEFAULT_VERTICAL_ANGLE;
            }
        }

        // Only the horizontal angle is forwarded here; the vertical one stays local.
        this.nativeRenderer.onAngleOfViewHorizontalChanged(_horizontalAngle);
    }

    /**
     * Side effect: stores the new rotation, so a second call without a further rotation returns
     * false.
     */
    private boolean hasRotationChanged() {
        final int rotation = _windowDisplay.getRotation();
        if (rotation != _lastRotation) {
            _lastRotation = rotation;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Destroys the native renderer on a separate thread and waits for it to finish.
     */
    public void destroy() {
        // Runs on its own thread but is joined, so the caller blocks until the native destroy
        // returns.
        final Thread destroyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (nativeRenderer != null) {
                    nativeRenderer.destroy();
                }
            }
        });
        try {
            destroyThread.start();

            if (destroyThread.isAlive()) {
                destroyThread.join();
            }

        } catch (InterruptedException e) {
            // An interrupted join becomes an unchecked exception, and the native destroy may still
            // be running.
            throw new RuntimeException("Could not join pause/destroy thread in Evvivo SDK _renderService view, please check life-cycle calls");
        }
    }

    /**
     * Will set camera the provide camera parameters.
     *
     * @param parameters The parameter to set
     */
    public void setCameraParameters(Camera.Parameters parameters) {
        this._cameraParameters = parameters;
        // Applied lazily on the GL thread in the next onDrawFrame.
        this._parametersChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        try {
            Object result = getDisplayModeMethod.invoke(_windowDisplay);
            if ((Integer) result != displayMode) {
                displayMode = (Integer) result;
            }
        } catch (Exception ex) {
        }

        if (this._parametersChanged && _cameraParameters != null) {
            // Cleared before updating, so parameters set during the update are picked up on the
            // next frame.
            this._parametersChanged = false;
            updateFieldOfView();
        }
        // Cleared to transparent black before the native frame. The custom renderer then draws
        // over the native output.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        this.nativeRenderer.onDrawFrame();
        if (mCustomRenderer != null) {
            mCustomRenderer.onDrawFrame(gl10);
        }
    }

    /**
     * Pauses the {@link CameraRenderer}
     */
    @Override
    public void onPause() {

        resumed = false;

        final Thread pauseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (nativeRenderer != null) {
                    nativeRenderer.onPause();
                }
            }
        });

        // Unlike destroy, an interrupted join is only printed, so this may return before the
        // native pause completes.
        pauseThread.start();

        try {
            if (pauseThread.isAlive()) {
                pauseThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the {@link CameraRenderer}
     */
    @Override
    public void onResume() {
        resumed = true;
        this.nativeRenderer.onResume();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        if (this._sizeListener != null) {
            this._sizeListener.onSizeChanged(width, height);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Angles are refreshed before the orientation update so that update receives the current
        // horizontal angle.
        if (_cameraParameters != null) {
            updateFieldOfView();
        }

        // The orientation update reaches native only when the rotation differs from the last one
        // seen. The plain size update is always sent.
        if (hasRotationChanged()) {
            this.nativeRenderer.onSurfaceChangedWithScreenOrientationUpdate(width, height, _lastRotation, _horizontalAngle);
        }
        this.nativeRenderer.onSurfaceChanged(width, height);

        if (mCustomRenderer != null) {
            mCustomRenderer.onSurfaceChanged(gl10, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

        // Lowers the GL thread's priority before native setup.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
        this.nativeRenderer.onSurfaceCreated();

        if (mCustomRenderer != null) {
            mCustomRenderer.onSurfaceCreated(gl10, eglConfig);
        }
    }

    /**
     * Interface to notify the size change of the {@link GLSurfaceView}
     *
     * @see CameraRenderer#CameraRenderer(android.content.Context, NativeRenderer, RenderExtension, com.evvivo.common.rendering.internal.CameraRenderer.SizeChangeListener)
     */
    public static interface SizeChangeListener {
        /**
         * Will be called when a size change of the {@link GLSurfaceView} has been detected
         *
         * @param width  the new width of the {@link GLSurfaceView}
         * @param height the new height of the {@link GLSurfaceView}
         */
        public void onSizeChanged(int width, int height);
    }
}
