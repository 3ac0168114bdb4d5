/*
 * Stand-in for the native credentials check (MainActivity.initSettings). The licence check stays
 * in force: this stand-in knows no valid pair, so it refuses every email and serial.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_torsaria_dofcamera_MainActivity_initSettings(JNIEnv *env, jobject activity,
        jobject settings, jstring email, jstring serial)
{
    (void)env; (void)activity; (void)settings; (void)email; (void)serial;
    return JNI_FALSE;
}
