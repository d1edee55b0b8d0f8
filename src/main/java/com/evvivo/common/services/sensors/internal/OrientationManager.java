/*
 * Collects accelerometer, magnetometer and, when the static useGyroscope flag is set, gyroscope
 * events from SensorManager, and turns them into a device alignment matrix and a screen rotation
 * for registered SensorCallback listeners. Sensor listeners pass each sample through
 * SensorEventProcessor into the buffers of one RotationSensorThread, which starts in the
 * constructor. On each pass the thread rebuilds the rotation matrix from those buffers, reports
 * the alignment through onOrientationChanged, and reports the rotation through onRotationChanged
 * when it changes or an update was requested. Sensors are registered only while the manager is
 * running and has at least one listener, so addListener, removeListener, pause and resume all
 * decide when registration happens.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.evvivo.common.rendering.internal.RenderLoopGate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The orientation manager which interacts with {@link SensorManager} and notifies the registered callback via {@link SensorCallback}.
 *
 */
public class OrientationManager implements SensorLifecycle {

    private static final String TAG = "OrientationManager";
    /**
     * Scales the nanosecond gap between gyroscope event timestamps to seconds for integration.
     */
    private static final float NANOS_TO_SECONDS = 1e-09F;

    private final Context context;
    private final List<SensorCallback> listeners;
    /**
     * Applies to the accelerometer and magnetometer only; the gyroscope is always registered at
     * SENSOR_DELAY_FASTEST.
     */
    private final int sensorDelay;
    private final Display display;

    private final SensorEventListener nullListener;
    private final SensorEventListener accelerometerListener;
    private final SensorEventListener gyroscopeListener;
    private final SensorEventListener magneticListener;
    private final SensorEventProcessor processor;

    /**
     * Gates sensor registration: addListener and resume register only while it is true, and pause
     * and destroy clear it.
     */
    private boolean running;

    /**
     * Static, so one value is shared by every instance; registerSensors and updateRotationMatrix
     * both read it to choose the gyroscope path.
     */
    private static boolean useGyroscope;

    public OrientationManager(final Context context, int sensorDelay) {
        this.context = context;
        this.listeners = new ArrayList<>();

        // Only the four SensorManager.SENSOR_DELAY_ constants pass, so a raw microsecond period
        // such as 20000 throws IllegalArgumentException.
        if (sensorDelay != SensorManager.SENSOR_DELAY_FASTEST &&
                sensorDelay != SensorManager.SENSOR_DELAY_GAME &&
                sensorDelay != SensorManager.SENSOR_DELAY_UI &&
                sensorDelay != SensorManager.SENSOR_DELAY_NORMAL) {
            throw new IllegalArgumentException(
                    "Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
        } else {
            this.sensorDelay = sensorDelay;
        }

        this.display = ((WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // Resets the shared flag for every new instance, so while it stays false the gyroscope is
        // not registered and the matrix comes from accelerometer and magnetometer alone.
        useGyroscope = false;

        // create processor
        processor = new SensorEventProcessor();

        // Magnetic accuracy changes go through dispatchAccuracy. They reach listeners as
        // onAccuracyChanged only when the value changes or an update was requested.
        magneticListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                processor.dispatchMagneticField(event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                processor.dispatchAccuracy(accuracy);
            }
        };

        // Accelerometer samples fill the gravity buffer, which drives both the rotation matrix and
        // the portrait/landscape remap in remapAxes.
        accelerometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                processor.dispatchAccelerometer(event.values);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // The event timestamp is passed along because gyroscope rates must be integrated over the
        // time between samples.
        gyroscopeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent aEvent) {
                processor.dispatchGyroscope(aEvent.values, aEvent.timestamp);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        nullListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent aEvent) {
                // will never get called.
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Starts as running so the first addListener registers sensors without an earlier resume
        // call.
        running = true;
    }

    /**
     * Holding the manager lock while iterating means addListener and removeListener cannot change
     * the list during a dispatch.
     */
    public synchronized void onAccuracyChanged(int accuracy) {
        for (SensorCallback listener : listeners) {
            listener.onAccuracyChanged(accuracy);
        }
    }

    /**
     * Adds a new callback to the manager.<br>
     *
     * @param listener the callback to be notified.
     */
    public synchronized void addListener(SensorCallback listener) {
        // Sensors are registered only when the first listener arrives; later listeners reuse the
        // existing registration.
        if (running && listeners.isEmpty()) {
            registerSensors();
        }
        // The same callback added twice is stored once, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Forces the next thread pass to report the rotation even if unchanged, so a newly added
        // listener learns the current rotation.
        processor.requestUpdate();
    }

    /**
     * Called on the processing thread on every pass; the same alignment array is overwritten by
     * the next pass, so a listener that keeps it must copy it.
     */
    public synchronized void onOrientationChanged(float[] fusedOrientation, float accuracy) {
        for (SensorCallback listener : listeners) {
            listener.onOrientationChanged(fusedOrientation, accuracy);
        }
    }

    public synchronized void onRotationChanged(int rotation) {
        for (SensorCallback listener : listeners) {
            listener.onRotationChanged(rotation);
        }
    }

    public synchronized void onSensorStateChanged(int state) {
        for (SensorCallback listener : listeners) {
            listener.onSensorStateChanged(state);
        }
    }

    /**
     * Removes a callback from the manager.<br>
     *
     * @param listener the callback to be removed.
     */
    public synchronized void removeListener(SensorCallback listener) {
        // Unregisters only when this removal emptied the list while running; removing an unknown
        // listener changes nothing.
        if (listeners.remove(listener) && running && listeners.isEmpty()) {
            SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this.accelerometerListener);
            sensorManager.unregisterListener(this.magneticListener);
            sensorManager.unregisterListener(this.gyroscopeListener);
        }
    }

    /**
     * Polled by the processing thread on every pass as the starting point for remapAxes.
     */
    public int getScreenRotation() {
        return this.display.getRotation();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRelease() {

    }


    @Override
    public void resume() {
        running = true;
        // Re-registers only if listeners survived a pause; with none, the next addListener
        // registers instead.
        if (!listeners.isEmpty()) {
            registerSensors();
        }
    }


    @Override
    public void pause() {
        // Unregisters regardless of listeners, and the cleared flag stops addListener from
        // registering until resume.
        running = false;
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this.accelerometerListener);
        sensorManager.unregisterListener(this.magneticListener);
        sensorManager.unregisterListener(this.gyroscopeListener);
    }

    @Override
    public synchronized void destroy() {
        // Listeners are cleared first so no callback is added to after teardown.
        listeners.clear();
        if (running) {
            running = false;
            SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this.accelerometerListener);
            sensorManager.unregisterListener(this.magneticListener);
            sensorManager.unregisterListener(this.gyroscopeListener);
        }
        // Ends the processing thread; it is started once in SensorEventProcessor's constructor and
        // not restarted here.
        processor.stopThread();
    }

    private synchronized void registerSensors() {
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);

        // Both sensors are required for SensorManager.getRotationMatrix; the gyroscope only adds
        // relative rotation on top.
        sensorManager.registerListener(this.accelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), this.sensorDelay);
        sensorManager.registerListener(this.magneticListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), this.sensorDelay);

        if (useGyroscope) {
            sensorManager.registerListener(this.gyroscopeListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private class SensorEventProcessor {
        private final RotationSensorThread processingThread;
        /**
         * Compared with a gravity component; a component beyond plus or minus this value makes
         * that axis point down for remapAxes.
         */
        private static final float ROTATION_THRESHOLD = 5.8839903F;
        /**
         * Starts at -1 so the first reported accuracy always differs and is forwarded.
         */
        private int lastAccuracy = -1;


        public SensorEventProcessor() {
            // The thread starts at construction, so it runs passes before any sensor is
            // registered, using zeroed buffers.
            this.processingThread = new RotationSensorThread("Sensor events processor", OrientationManager.this);
            this.processingThread.start();
        }

        private void stopThread() {
            this.processingThread.interrupt();
        }

        public void requestUpdate() {
            this.processingThread.markDataAvailable();
        }

        public void dispatchAccuracy(int accuracy) {
            // Example: accuracy 3 after 3 is dropped unless dataReady is still set, which
            // addListener's requestUpdate causes until the thread's next pass clears it.
            if (accuracy != lastAccuracy || this.processingThread.dataReady.get()) {
                lastAccuracy = accuracy;
                OrientationManager.this.onAccuracyChanged(lastAccuracy);
            }
        }

        public void dispatchMagneticField(float[] values) {
            this.processingThread.addMagneticSample(values);
        }

        public void dispatchGyroscope(float[] values, long time) {
            this.processingThread.addGyroscopeSample(values, time);
        }

        public void dispatchAccelerometer(float[] values) {
            this.processingThread.addAccelerometerSample(values);
        }

    }

    private static class RotationSensorThread extends Thread {
        /**
         * Static, so one smoother serves both accelerometer and magnetometer samples for every
         * thread instance.
         */
        private static final SensorSmoother smoother = new SensorSmoother(25);

        private final float[] rotationMatrix = new float[16];
        private final float[] accumulatedRotation = new float[16];
        private float[] deviceAlignment = new float[16];
        private float accuracy;

        private float lastTimestamp;

        private final float[] quaternion = new float[4];
        private final float[] deltaRotation = new float[16];

        private final float[] rotationR = new float[16];
        private final float[] inclinationI = new float[16];

        /**
         * The rotation last reported to listeners; run compares each newly computed rotation with
         * it.
         */
        private int lastRotation = Surface.ROTATION_0;

        // smoothed accelerometer values
        private final float[] gravity = new float[3];
        // smoothed magnetic field values
        private final float[] geomagnetic = new float[3];

        private final float[] tempMatrix = new float[16];
        private final float[] tempQuaternion = new float[4];
        private final OrientationManager owner;

        private final float[] referenceForward = {0, 0, -1, 0};
        private volatile boolean stopped;
        /**
         * Set by requestUpdate and consumed with getAndSet in run, so one request forces exactly
         * one rotation report.
         */
        private final AtomicBoolean dataReady;

        public RotationSensorThread(String name, OrientationManager owner) {
            super(name);
            this.owner = owner;
            this.stopped = false;

            // Starts true so the first pass reports the rotation even when it equals
            // lastRotation.
            dataReady = new AtomicBoolean(true);

        }

        @Override
        public void interrupt() {
            // The stopped flag ends the run loop at its next check.
            super.interrupt();
            stopped = true;
        }

        /**
         * Picks a screen rotation from the dominant gravity axis relative to the display's
         * rotation. Example: gravity[0] = 8 with rotation ROTATION_0 falls to the default case and
         * gives ROTATION_90.
         */
        private int remapAxes(float[] gravity, int rotation, int currentRotation) {

            int newRotation = currentRotation;

            // The x axis is tested before y, so when both exceed the threshold the x axis decides.
            if (gravity[0] > SensorEventProcessor.ROTATION_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90: {
                        newRotation = Surface.ROTATION_0;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        newRotation = Surface.ROTATION_180;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        newRotation = Surface.ROTATION_270;
                        break;
                    }
                    default: {
                        newRotation = Surface.ROTATION_90;
                        break;
                    }
                }
            } else if (gravity[0] < -SensorEventProcessor.ROTATION_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90: {
                        newRotation = Surface.ROTATION_180;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        newRotation = Surface.ROTATION_0;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        newRotation = Surface.ROTATION_90;
                        break;
                    }
                    default: {
                        newRotation = Surface.ROTATION_270;
                        break;
                    }
                }
            } else if (gravity[1] > SensorEventProcessor.ROTATION_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90: {
                        newRotation = Surface.ROTATION_270;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        newRotation = Surface.ROTATION_90;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        newRotation = Surface.ROTATION_180;
                        break;
                    }
                    default: {
                        newRotation = Surface.ROTATION_0;
                        break;
                    }
                }
            } else if (gravity[1] < -SensorEventProcessor.ROTATION_THRESHOLD) {
                switch (rotation) {
                    case Surface.ROTATION_90: {
                        newRotation = Surface.ROTATION_90;
                        break;
                    }
                    case Surface.ROTATION_270: {
                        newRotation = Surface.ROTATION_270;
                        break;
                    }
                    case Surface.ROTATION_180: {
                        newRotation = Surface.ROTATION_0;
                        break;
                    }
                    default: {
                        newRotation = Surface.ROTATION_180;
                        break;
                    }
                }
            }
            // When no axis exceeds the threshold the current rotation is kept, avoiding flips
            // while the device lies flat or tilts.
            return newRotation;
        }


        private void updateRotationMatrix() {
            // Gyroscope path: the absolute matrix is multiplied by rotation gathered since the
            // last pass, then the accumulator is reset to identity so each delta is applied once.
            if (useGyroscope) {
                SensorManager.getRotationMatrix(this.rotationR, this.inclinationI,
                        this.gravity, this.geomagnetic);
                android.opengl.Matrix.multiplyMM(this.rotationMatrix, 0, this.rotationR, 0, this.accumulatedRotation, 0);
                Matrix.setIdentityM(accumulatedRotation, 0);
            } else {
                SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationI,
                        this.gravity, this.geomagnetic);
            }
        }

        public void markDataAvailable() {
            dataReady.set(true);
        }

        public void addMagneticSample(float[] values) {
            smoother.smooth(values, geomagnetic);
        }

        public void addGyroscopeSample(float[] gyro, long time) {

            // This timestep's delta rotation to be multiplied by the current rotation
            // after computing it from the gyro sample data.
            if (this.lastTimestamp != 0.0f) {
                // Example: timestamps 10,000,000 ns apart give dT = 0.01 s.
                final float dT = (time - lastTimestamp) * NANOS_TO_SECONDS;

                // Axis of the rotation sample, not normalized.
                float axisX = gyro[0];
                float axisY = gyro[1];
                float axisZ = gyro[2];

                float omegaMagnitudeSquared = axisX * axisX + axisY * axisY + axisZ
                        * axisZ;

                // Some threshold to avoid division by zero.
                if (omegaMagnitudeSquared > 1e-15) {
                    // Magnitude is the angular speed in rad/s; below the threshold the quaternion
                    // keeps its previous values.
                    final double omegaMagnitude = Math.sqrt(omegaMagnitudeSquared);
                    // Half the rotation angle over the speed, so multiplying by an axis component
                    // normalizes the axis. Example: gyro (0, 0, 2) and dT 0.01 give a 0.02 rad
                    // angle and quaternion (0, 0, sin 0.01, cos 0.01).
                    float sinThetaOverTwo = (float) (Math.sin((float) (dT * omegaMagnitude / 2.0)) / omegaMagnitude);

                    // Create rotation quaternion, normalizing the gyro sample by its magnitude
                    quaternion[0] = axisX * sinThetaOverTwo;
                    quaternion[1] = axisY * sinThetaOverTwo;
                    quaternion[2] = sinThetaOverTwo * axisZ;
                    quaternion[3] = (float) Math.cos((float) (omegaMagnitude * dT / 2.0));
                }
                this.lastTimestamp = time;
                // Turns the delta quaternion into a 4x4 matrix and appends it to the accumulated
                // rotation consumed by updateRotationMatrix.
                SensorManager.getRotationMatrixFromVector(this.deltaRotation, this.quaternion);
                android.opengl.Matrix.multiplyMM(this.accumulatedRotation, 0, this.accumulatedRotation, 0, this.deltaRotation, 0);
            }
        }

        public void addAccelerometerSample(float[] values) {
            smoother.smooth(values, gravity);
        }

        @Override
        public void run() {

            boolean force;
            int newRotation;
            boolean updateRotation;

            while (!stopped) {

                // Read and cleared together so a request made during this pass is kept for the
                // next one.
                force = this.dataReady.getAndSet(false);

                updateRotationMatrix();

                newRotation = this.owner.getScreenRotation();
                // The display rotation is only a starting point; gravity may override it, with
                // lastRotation as the fallback.
                newRotation = remapAxes(this.gravity, newRotation, this.lastRotation);
                updateRotation = newRotation != lastRotation;

                // Rotate by 180 degrees around X, then by -90 degrees around Z to obtain the device alignment.
                float[] flip = new float[16];
                Matrix.setRotateM(flip, 0, 180, 1, 0, 0);

                float[] swap = new float[16];
                Matrix.setRotateM(swap, 0, -90, 0, 0, 1);

                // Alignment is swap times flip times the rotation matrix, so flip is applied
                // first.
                Matrix.multiplyMM(this.tempMatrix, 0, flip, 0, rotationMatrix, 0);
                Matrix.multiplyMM(this.deviceAlignment, 0, swap, 0, tempMatrix, 0);

                // Sent on every pass, whether or not the alignment changed.
                owner.onOrientationChanged(this.deviceAlignment, this.accuracy);

                // Reported on a real change, or once after requestUpdate even if unchanged.
                if (force || updateRotation) {
                    this.lastRotation = newRotation;
                    owner.onRotationChanged(lastRotation);
                }

                // The loop also ends after the first pass in which the render loop gate is closed.
                if (!RenderLoopGate.INSTANCE.isOpen()) {
                    break;
                }
            }
        }
    }
}
