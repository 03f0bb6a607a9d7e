/*
 * Stand-in for librorr_loader, the native game loader that MainActivity loads. It does not run
 * the game: each call logs one line under the tag rorr_loader through android.util.Log, so a run
 * shows what reached the game. The crash path and environment are kept, nativeWriteCrash appends
 * to that path, and nativeStart loads the game module with dlopen.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *crash_path;
static char *crash_env;

static void logi(JNIEnv *env, const char *fmt, ...) {
    char line[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "rorr_loader: %s\n", line);
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "rorr_loader");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A copy of the Java string, or NULL for null; the caller frees it. */
static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *out = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return out;
}

static void keep(char **slot, char *value) {
    pthread_mutex_lock(&lock);
    free(*slot);
    *slot = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_galnetra_port_MainActivity_nativeStart(
        JNIEnv *env, jclass cls, jstring module, jstring romfs, jstring save) {
    char *m = copy(env, module), *r = copy(env, romfs), *s = copy(env, save);
    logi(env, "nativeStart module=%s romfs=%s save=%s", m, r, s);
    void *handle = m != NULL ? dlopen(m, RTLD_NOW) : NULL;
    if (handle != NULL) logi(env, "module loaded: %s", m);
    else logi(env, "module load failed: %s", dlerror());
    free(m);
    free(r);
    free(s);
    return handle != NULL;
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetActivity(
        JNIEnv *env, jclass cls, jobject activity) {
    logi(env, "nativeSetActivity %s", activity != NULL ? "set" : "null");
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetCrashPath(
        JNIEnv *env, jclass cls, jstring path) {
    char *p = copy(env, path);
    logi(env, "nativeSetCrashPath %s", p);
    keep(&crash_path, p);
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetCrashEnv(
        JNIEnv *env, jclass cls, jstring text) {
    char *e = copy(env, text);
    logi(env, "nativeSetCrashEnv %zu chars", e != NULL ? strlen(e) : 0);
    keep(&crash_env, e);
}

JNIEXPORT jboolean JNICALL Java_com_galnetra_port_MainActivity_nativeWriteCrash(
        JNIEnv *env, jclass cls, jstring tag, jstring report) {
    char *t = copy(env, tag), *r = copy(env, report);
    int written = 0;
    pthread_mutex_lock(&lock);
    FILE *f = crash_path != NULL ? fopen(crash_path, "a") : NULL;
    if (f != NULL) {
        written = fprintf(f, "===== RORR CRASH (native) =====\n%s\n%s%s\n===== end =====\n\n",
                t != NULL ? t : "", crash_env != NULL ? crash_env : "", r != NULL ? r : "") > 0;
        if (fclose(f) != 0) written = 0;
    }
    pthread_mutex_unlock(&lock);
    logi(env, "nativeWriteCrash %s written=%s", t, written ? "true" : "false");
    free(t);
    free(r);
    return written ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetSurface(
        JNIEnv *env, jclass cls, jobject surface) {
    logi(env, "nativeSetSurface %s", surface != NULL ? "set" : "null");
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetButton(
        JNIEnv *env, jclass cls, jint npad, jlong mask, jboolean down) {
    logi(env, "nativeSetButton npad=%d mask=%lld down=%s", npad, (long long) mask,
            down ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetStick(
        JNIEnv *env, jclass cls, jint id, jint stick, jfloat x, jfloat y) {
    logi(env, "nativeSetStick npad=%d stick=%d x=%.3f y=%.3f", id, stick, x, y);
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetPadConnected(
        JNIEnv *env, jclass cls, jint npad, jboolean connected) {
    logi(env, "nativeSetPadConnected npad=%d connected=%s", npad, connected ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_galnetra_port_MainActivity_nativeSetPaused(
        JNIEnv *env, jclass cls, jboolean paused) {
    logi(env, "nativeSetPaused %s", paused ? "true" : "false");
}
