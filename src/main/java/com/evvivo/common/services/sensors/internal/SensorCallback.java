package com.evvivo.common.services.sensors.internal;

/**
 * The callback to propagate accelerometer, gyroscope and magnetometer sensor values.
 *
 */
public interface SensorCallback {

    /**
     * The callback which is fired when the accuracy of the sensor has changed.
     *
     * @param accuracy the new accuracy.
     */
    public void onAccuracyChanged(int accuracy);

    /**
     * The callback which is fired when the orientation of the device has changed.
     *
     * @param alignment the current alignment.
     * @param accuracy  the accuracy of the sensors.
     */
    public void onOrientationChanged(float[] alignment, float accuracy);

    /**
     * The callback which is fired when the rotation of the device has changed.
     *
     * @param rotation the current rotation.
     */
    public void onRotationChanged(int rotation);

    /**
     * The callback which is fired when the state of the sensors has changed.
     *
     * @param state the current state.
     */
    public void onSensorStateChanged(int state);
}
