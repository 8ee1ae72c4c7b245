/*
 * Stand-in for libixvirio-jni.so, the native side of com.ixvirio.hotspot.core.Hotspot (the maker's
 * own unpublished code, which also does the DS network I/O). The library is not available, which
 * it answers the way Hotspot already handles: nativeHotspotInit returns no handle (0), so the
 * Hotspot constructor throws IllegalStateException, OMDSHotspot catches it and stays
 * uninitialised, and DsHelper reports its "not initialized" code (153) for DS logins. The only
 * other native reached on that path is the log sink, called before the handle is checked.
 */
#include <jni.h>

JNIEXPORT jlong JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotInit(JNIEnv *env, jobject self,
        jstring license, jstring cacheDir, jstring uuid, jint regStatus, jobjectArray settingsKeys,
        jobjectArray settingsValues, jobject context, jstring locale, jstring libraryState, jint maxGreyShade,
        jstring platformString, jboolean passiveMode)
{
    (void) env;
    (void) self;
    (void) license;
    (void) cacheDir;
    (void) uuid;
    (void) regStatus;
    (void) settingsKeys;
    (void) settingsValues;
    (void) context;
    (void) locale;
    (void) libraryState;
    (void) maxGreyShade;
    (void) platformString;
    (void) passiveMode;
    return 0;
}

/*
 * The real library keeps these lines in its own log for upload. Nothing can be uploaded without
 * it, so the line is dropped (Hotspot has already written it to logcat when ds_logging is on).
 */
JNIEXPORT void JNICALL Java_com_ixvirio_hotspot_core_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls,
        jstring message)
{
    (void) env;
    (void) cls;
    (void) message;
}
