#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/ioctl.h>

/* FileDescriptor keeps its int in "descriptor" on Android and in "fd" on the JVM. */
static jfieldID descriptor(JNIEnv *env, jobject fd)
{
	jclass c = (*env)->GetObjectClass(env, fd);
	jfieldID f = (*env)->GetFieldID(env, c, "descriptor", "I");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		f = (*env)->GetFieldID(env, c, "fd", "I");
	}
	return f;
}

JNIEXPORT jobject JNICALL Java_com_BELTENIX_DUNService_openptymx(JNIEnv *env, jclass cls)
{
	int m = open("/dev/ptmx", O_RDWR | O_NOCTTY);
	if (m < 0 || grantpt(m) < 0 || unlockpt(m) < 0) {
		if (m >= 0) close(m);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "cannot open /dev/ptmx");
		return NULL;
	}
	jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject fd = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	(*env)->SetIntField(env, fd, descriptor(env, fd), m);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_BELTENIX_DUNService_ptymx(JNIEnv *env, jclass cls, jobject fd)
{
	int n = -1;
	ioctl((*env)->GetIntField(env, fd, descriptor(env, fd)), TIOCGPTN, &n);
	return n;
}

JNIEXPORT void JNICALL Java_com_BELTENIX_DUNService_closeptymx(JNIEnv *env, jclass cls, jobject fd)
{
	jfieldID f = descriptor(env, fd);
	close((*env)->GetIntField(env, fd, f));
	(*env)->SetIntField(env, fd, f, -1);
}
