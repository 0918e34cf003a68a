/*
 * libjnimain: the app's native part. MainActivity.jnimain sets the screen's layout and
 * GarviLorService.jnie hands the service its start intent's extras.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_garvilor_MainActivity_jnimain(JNIEnv *env, jobject self, jobject activity, jint layoutId)
{
	jclass cls = (*env)->GetObjectClass(env, activity);
	jmethodID setContentView = (*env)->GetMethodID(env, cls, "setContentView", "(I)V");
	if (setContentView != NULL)
		(*env)->CallVoidMethod(env, activity, setContentView, layoutId);
}

JNIEXPORT jobject JNICALL
Java_com_garvilor_GarviLorService_jnie(JNIEnv *env, jobject self, jobject context, jobject intent)
{
	jclass cls = (*env)->GetObjectClass(env, intent);
	jmethodID getExtras = (*env)->GetMethodID(env, cls, "getExtras", "()Landroid/os/Bundle;");
	if (getExtras == NULL)
		return NULL;
	return (*env)->CallObjectMethod(env, intent, getExtras);
}
