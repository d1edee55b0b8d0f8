/*
 * Stand-in for the SDK's native core (a prebuilt library that cannot be had). It implements the
 * native methods that the Java code declares and keeps what it is given: the SDK's handle and the
 * latest device alignment. It computes and draws nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    float alignment[16];
    float accuracy;
} Core;

typedef struct {
    Core *core;
} Sensors;

static jfieldID handleField(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "nativeHandle", "J");
}

static void *getHandle(JNIEnv *env, jobject self) {
    return (void *)(intptr_t)(*env)->GetLongField(env, self, handleField(env, self));
}

static void setHandle(JNIEnv *env, jobject self, void *handle) {
    (*env)->SetLongField(env, self, handleField(env, self), (jlong)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_evvivo_EvvivoSDK_createNative(JNIEnv *env, jobject self) {
    setHandle(env, self, calloc(1, sizeof(Core)));
}

JNIEXPORT void JNICALL Java_com_evvivo_EvvivoSDK_destroyNative(JNIEnv *env, jobject self) {
    free(getHandle(env, self));
    setHandle(env, self, NULL);
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_SensorService_createNative(JNIEnv *env, jobject self) {
    setHandle(env, self, calloc(1, sizeof(Sensors)));
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_SensorService_destroyNative(JNIEnv *env, jobject self) {
    free(getHandle(env, self));
    setHandle(env, self, NULL);
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_SensorService_setNativeSDKPtr(JNIEnv *env, jobject self, jlong sdk) {
    Sensors *sensors = getHandle(env, self);
    if (sensors != NULL) {
        sensors->core = (Core *)(intptr_t)sdk;
    }
}

JNIEXPORT void JNICALL Java_com_evvivo_common_services_sensors_internal_SensorService_updateDeviceAlignment(JNIEnv *env, jobject self, jfloatArray values, jfloat accuracy) {
    Sensors *sensors = getHandle(env, self);
    if (sensors != NULL && sensors->core != NULL && (*env)->GetArrayLength(env, values) >= 16) {
        (*env)->GetFloatArrayRegion(env, values, 0, 16, sensors->core->alignment);
        sensors->core->accuracy = accuracy;
    }
}
