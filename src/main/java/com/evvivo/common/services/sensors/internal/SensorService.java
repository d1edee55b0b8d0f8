/*
 * Forwards device orientation from an OrientationManager into the native SDK object bound by
 * NativeBinding. The constructor creates the native side and stores the SDK pointer, configure
 * builds the manager, start resumes it and registers this service as a listener, and stop pauses
 * and deregisters it. Each alignment the manager reports goes straight to the native
 * updateDeviceAlignment; the other callbacks are ignored. start and stop do nothing before
 * configure, while release always tears down the native object.
 */
package com.evvivo.common.services.sensors.internal;

import android.content.Context;
import android.hardware.SensorManager;

import com.evvivo.common.Component;
import com.evvivo.common.jni.internal.NativeBinding;

/**
 * The service managing the Accelerometer, Magnetometer and Gyroscope sensors.<br>
 */
public class SensorService extends NativeBinding implements Component, SensorCallback {

    private State state;
    private final Context context;
    private OrientationManager orientationManager;

    /**
     * @param context the applications' context.
     * @param nativeInstance pointer to the native SDK.
     */
    public SensorService(final Context context, long nativeInstance) {
        this.state = State.STOPPED;
        this.context = context;
        createNative();
        this.setNativeSDKPtr(nativeInstance);
    }

    @Override
    public void onAccuracyChanged(int accuracy) {

    }

    @Override
    public void onOrientationChanged(final float[] alignment, final float accuracy) {
        // Runs on the manager's processing thread every pass, with an array the next pass
        // overwrites.
        updateDeviceAlignment(alignment, accuracy);
    }

    @Override
    public void onRotationChanged(int rotation) {

    }

    @Override
    public void onSensorStateChanged(int sensorManagerLifeCycleState) {

    }

    @Override
    public boolean start() {
        // Before configure this skips everything, leaving the state STOPPED while still returning
        // true.
        if (orientationManager != null) {
            state = State.STARTED;
            // resume re-enables registration, so addListener registers sensors when this service
            // is the first listener again after stop.
            orientationManager.resume();
            orientationManager.addListener(this);
        }
        return true;
    }

    @Override
    public boolean configure(Object configurationParameter) {
        // Every call builds a new manager sampling accelerometer and magnetometer at
        // SENSOR_DELAY_FASTEST.
        orientationManager = new OrientationManager(context, SensorManager.SENSOR_DELAY_FASTEST);
        return true;
    }

    @Override
    public void pause() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void stop() {
        if (orientationManager != null) {
            state = State.STOPPED;
            // pause runs first and clears the running flag, so removeListener only drops the
            // listener and skips a second unregistration.
            orientationManager.pause();
            orientationManager.removeListener(this);
        }
    }

    @Override
    public void release() {
        // The native object is created in the constructor, so it is torn down even if configure
        // never ran.
        if (orientationManager != null) {
            // Also interrupts the manager's processing thread.
            orientationManager.destroy();
        }
        destroyNative();
    }

    @Override
    public boolean isStarted() {
        // The state starts as STOPPED, so this is false until start runs with a configured
        // manager.
        return state.equals(State.STARTED);
    }

    @Override
    public String getName() {
        return "sensors";
    }

    @Override
    protected native void createNative();

    @Override
    protected native void destroyNative();

    private native void updateDeviceAlignment(float[] values, float accuracy);

    private native void setNativeSDKPtr(long nativeInstance);
}
