/*
 * Stand-in for the game's native engine library (libCocos.so), which can't be had here.
 * It implements every native method the Java side declares, plainly: each call writes one line
 * with its arguments through android.util.Log (tag "engine"), step stays quiet, getViewSettings
 * sets fixed view settings, and the two questions get fixed answers. Nothing of the game runs.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* one string argument */
static void say_str(JNIEnv *env, const char *name, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    say(env, "%s %s", name, c ? c : "null");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define NAME(cls, m) Java_com_jalveno_engine_##cls##_##m
#define PLAIN(cls, m) JNIEXPORT void JNICALL NAME(cls, m)(JNIEnv *env, jobject self) { say(env, #m); }
/* the class too, where two classes share a method name */
#define CLASS(cls, m) JNIEXPORT void JNICALL NAME(cls, m)(JNIEnv *env, jclass self) { say(env, #cls "." #m); }
#define STR(cls, m) JNIEXPORT void JNICALL NAME(cls, m)(JNIEnv *env, jobject self, jstring s) { say_str(env, #m, s); }
#define INT(cls, m) JNIEXPORT void JNICALL NAME(cls, m)(JNIEnv *env, jobject self, jint v) { say(env, #m " %d", v); }

JNIEXPORT void JNICALL NAME(MainActivity, sa)(JNIEnv *env, jclass cls, jobject assets,
        jstring basePath, jstring lang, jstring packageName) {
    const char *b = (*env)->GetStringUTFChars(env, basePath, NULL);
    const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
    const char *p = (*env)->GetStringUTFChars(env, packageName, NULL);
    say(env, "sa %s %s %s %s", assets ? "assets" : "null", b, l, p);
    (*env)->ReleaseStringUTFChars(env, basePath, b);
    (*env)->ReleaseStringUTFChars(env, lang, l);
    (*env)->ReleaseStringUTFChars(env, packageName, p);
}

/* GL2JNILib */
JNIEXPORT void JNICALL NAME(GL2JNILib, step)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL NAME(GL2JNILib, resize)(JNIEnv *env, jclass cls, jint w, jint h) {
    say(env, "resize %d %d", w, h);
}
JNIEXPORT void JNICALL NAME(GL2JNILib, touchEvent)(JNIEnv *env, jclass cls, jint action, jint x, jint y, jint id) {
    say(env, "touchEvent %d %d %d %d", action, x, y, id);
}
JNIEXPORT void JNICALL NAME(GL2JNILib, getViewSettings)(JNIEnv *env, jclass cls) {
    const char *names[] = {"colorBits", "depthBits", "stencilBits", "coverageSamples", "multisampling"};
    const int values[] = {32, 16, 8, 0, 0};
    for (int n = 0; n < 5; n++) {
        (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, names[n], "I"), values[n]);
    }
    say(env, "getViewSettings 32 16 8 0 0");
}

/* AudioEngine and GameUtils */
CLASS(AudioEngine, init)
CLASS(AudioEngine, releaseJNI)
JNIEXPORT void JNICALL NAME(AudioEngine, onAudioOver)(JNIEnv *env, jclass cls, jint id, jstring s, jint session) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    say(env, "onAudioOver %d %s %d", id, c, session);
    (*env)->ReleaseStringUTFChars(env, s, c);
}
CLASS(GameUtils, init)
CLASS(GameUtils, purge)

/* AppEnvironment */
PLAIN(AppEnvironment, grantReward)
STR(AppEnvironment, onInputSubmitted)
PLAIN(AppEnvironment, onExit)
STR(AppEnvironment, registerAction)
STR(AppEnvironment, recordAdShown)
STR(AppEnvironment, recordPurchase)
STR(AppEnvironment, recordVideoStart)
STR(AppEnvironment, recordVideoEnd)
PLAIN(AppEnvironment, removeAdsPurchased)
STR(AppEnvironment, loadBinFile)
PLAIN(AppEnvironment, prepareAds)
STR(AppEnvironment, setAdConfig)
JNIEXPORT void JNICALL NAME(AppEnvironment, setAdRates)(JNIEnv *env, jobject self, jint init, jint step) {
    say(env, "setAdRates %d %d", init, step);
}
JNIEXPORT void JNICALL NAME(AppEnvironment, setPrioritized)(JNIEnv *env, jobject self, jboolean b) {
    say(env, "setPrioritized %s", b ? "true" : "false");
}
INT(AppEnvironment, setMaxCount)
INT(AppEnvironment, setAdDelay)
PLAIN(AppEnvironment, reportFailure)
PLAIN(AppEnvironment, onRewardShown)
PLAIN(AppEnvironment, onRewardFailed)
PLAIN(AppEnvironment, resumeSession)
PLAIN(AppEnvironment, pauseSession)
PLAIN(AppEnvironment, shutdown)
PLAIN(AppEnvironment, onContextDestroyed)
PLAIN(AppEnvironment, onRenderStarted)
PLAIN(AppEnvironment, onConfigLoadFailed)

/* the engine registers no pooled sounds */
JNIEXPORT jintArray JNICALL NAME(AppEnvironment, getSoundIds)(JNIEnv *env, jobject self) {
    say(env, "getSoundIds");
    return (*env)->NewIntArray(env, 0);
}

/* 0: the Play Store build (23 would skip the advertising id) */
JNIEXPORT jint JNICALL NAME(AppEnvironment, getStoreCode)(JNIEnv *env, jobject self) {
    say(env, "getStoreCode");
    return 0;
}
