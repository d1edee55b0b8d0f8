package com.evvivo.common.services.sensors.internal;

/**
 * The life cycle of a sensor manager.
 */
public interface SensorLifecycle {
    public void onCreate();

    public void onStart();

    public void onRelease();

    public void resume();

    public void pause();

    public void destroy();
}
