package com.evvivo.common.services.sensors.internal;

/**
 * A low-pass filter for sensor samples. The smoothed values are kept in the output array, so one
 * smoother serves any number of sensors.
 */
public class SensorSmoother {

    private final int window;

    /**
     * @param window the number of samples over which a change is smoothed out.
     */
    public SensorSmoother(int window) {
        this.window = window;
    }

    /**
     * Moves each smoothed value a window's share of the way towards the new sample.
     *
     * @param values   the new sample.
     * @param smoothed the smoothed values, updated in place.
     */
    public void smooth(float[] values, float[] smoothed) {
        for (int i = 0; i < smoothed.length && i < values.length; i++) {
            smoothed[i] += (values[i] - smoothed[i]) / window;
        }
    }
}
