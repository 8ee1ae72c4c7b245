/*
 * Stand-in for libdyncred-jni.so, the native side of com.cytaren.aca.AcaDynamicPasswordJni (the
 * maker's own unpublished code). It lets the class initialise; dynamic password generation is not
 * available, which it answers with an exception that getDynamicPassword already catches, logs and
 * turns into the empty password its callers treat as failure.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_cytaren_aca_AcaDynamicPasswordJni_generateDynamicPassword(JNIEnv *env,
        jclass cls, jstring logPath, jstring password, jint platformType, jstring userName, jstring domain)
{
    (void) cls;
    (void) logPath;
    (void) password;
    (void) platformType;
    (void) userName;
    (void) domain;
    jclass unsupported = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    if (unsupported != NULL) {
        (*env)->ThrowNew(env, unsupported, "dynamic password generation is not available");
    }
    return NULL;
}
