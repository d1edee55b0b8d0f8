package com.evvivo.common.jni.internal;

/**
 * Base of the classes that have a native counterpart in the SDK's core library.
 */
public abstract class NativeBinding {

    static {
        System.loadLibrary("evvivo");
    }

    /**
     * The native counterpart, set by createNative and cleared by destroyNative.
     */
    protected long nativeHandle;

    protected abstract void createNative();

    protected abstract void destroyNative();
}
