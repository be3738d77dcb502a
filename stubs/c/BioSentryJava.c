/*
 * Stand-in for the BioSentry scanner's driver library (the driver can't be had here): only
 * bioSentryJNICapture, the one native that BioSentryApplet calls. The finger on the scanner is
 * the file that the environment variable BIOSENTRY_FINGER_FILE names: its bytes fill the
 * template, as many as the array holds or the file has, and the answer is 0. With no such
 * file the answer is -19, no response after the defined time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_org_solbevik_innv_bio_BioSentry_bioSentryJNICapture(JNIEnv *env, jclass cls,
		jbyteArray template, jint timeOut, jint nFing, jint nScan, jint captureWindow, jint status1HWND,
		jint status2HWND)
{
	const char *name = getenv("BIOSENTRY_FINGER_FILE");
	FILE *finger = name ? fopen(name, "rb") : NULL;
	if (!finger)
		return -19;

	jsize size = (*env)->GetArrayLength(env, template);
	jbyte *bytes = (*env)->GetByteArrayElements(env, template, NULL);
	fread(bytes, 1, size, finger);
	fclose(finger);
	(*env)->ReleaseByteArrayElements(env, template, bytes, 0);
	return 0;
}
