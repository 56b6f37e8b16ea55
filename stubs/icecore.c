/*
 * Stand-in for the native core library and the ICE accelerator card.
 *
 * Neither the host's native core library nor an ICE card exists on these machines. This small
 * JNI library takes their place so that the CPU and ICE variants of the cores run: alloc()
 * creates the core's own JVM engine (the class "<Core>$JVM" beside "<Core>$CPU" or "<Core>$ICE")
 * and returns a handle to it, and CoreNative's entry points hand each call on to that engine.
 * Built by the README's build command (Maven runs gcc with the JDK's JNI headers).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

#define VALUE "Lnxm/ice/lib/CoreComponent$Value;"
#define STREAM "Lnxm/ice/lib/CoreComponent$Stream;"

/* Creates the JVM engine of the core whose CPU or ICE object this is; 0 when there is none. */
static jlong alloc(JNIEnv *env, jobject self) {
  jclass cls = (*env)->GetObjectClass(env, self);
  jclass ccls = (*env)->GetObjectClass(env, cls);
  jmethodID getName = (*env)->GetMethodID(env, ccls, "getName", "()Ljava/lang/String;");
  jstring jname = (jstring) (*env)->CallObjectMethod(env, cls, getName);
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  char engine[512];
  size_t n = strlen(name);
  if (n < 4 || n >= sizeof(engine)) {
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return 0;
  }
  for (size_t i = 0; i < n - 3; i++) engine[i] = (name[i] == '.') ? '/' : name[i];
  strcpy(engine + n - 3, "JVM");
  (*env)->ReleaseStringUTFChars(env, jname, name);
  jclass ecls = (*env)->FindClass(env, engine);
  if (ecls == NULL) { (*env)->ExceptionClear(env); return 0; }
  jmethodID ctor = (*env)->GetMethodID(env, ecls, "<init>", "()V");
  jobject core = (*env)->NewObject(env, ecls, ctor);
  if (core == NULL) return 0;
  return (jlong) (intptr_t) (*env)->NewGlobalRef(env, core);
}

#define ALLOC(CORE, VARIANT) \
  JNIEXPORT jlong JNICALL Java_nxm_iq_core_##CORE##_00024##VARIANT##_alloc(JNIEnv *env, jobject self) { \
    return alloc(env, self); \
  }
#define CORE(C) ALLOC(C, CPU) ALLOC(C, ICE)
CORE(DMOD) CORE(MODM) CORE(IQAGC) CORE(IQSSR) CORE(IQMMA) CORE(IQMMAX) CORE(IQKMM)
CORE(IQDDC) CORE(IQSDF) CORE(IQRFP) CORE(IQUWB)

static jobject core(jlong handle) {
  return (jobject) (intptr_t) handle;
}

static jint call(JNIEnv *env, jlong handle, const char *method, const char *sig, ...) {
  va_list args;
  jobject c = core(handle);
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c), method, sig);
  if (m == NULL) return -1;
  va_start(args, sig);
  jint r = (*env)->CallIntMethodV(env, c, m, args);
  va_end(args);
  return r;
}

#define NATIVE(NAME) Java_nxm_ice_lib_CoreNative_##NAME

/* Hands the caller's halo to the engine through initSub, as a JVM core hands its own to its
 * sub-cores, so the engine and the sub-cores it makes share the caller's state and verbosity. */
JNIEXPORT void JNICALL NATIVE(share)(JNIEnv *env, jclass cls, jlong h, jobject halo) {
  jobject c = core(h);
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c), "initSub", "(ILnxm/ice/lib/Core$Halo;)V");
  (*env)->CallVoidMethod(env, c, m, 0, halo);
}

JNIEXPORT jint JNICALL NATIVE(set)(JNIEnv *env, jclass cls, jlong h, jstring key, jobject value) {
  return call(env, h, "set", "(Ljava/lang/String;" VALUE ")I", key, value);
}

JNIEXPORT jint JNICALL NATIVE(get)(JNIEnv *env, jclass cls, jlong h, jstring key, jobject value) {
  return call(env, h, "get", "(Ljava/lang/String;" VALUE ")I", key, value);
}

JNIEXPORT jint JNICALL NATIVE(open)(JNIEnv *env, jclass cls, jlong h) {
  return call(env, h, "open", "()I");
}

JNIEXPORT jint JNICALL NATIVE(process)(JNIEnv *env, jclass cls, jlong h, jobject si, jobject so) {
  return call(env, h, "process", "(" STREAM STREAM ")I", si, so);
}

JNIEXPORT jint JNICALL NATIVE(poll)(JNIEnv *env, jclass cls, jlong h) {
  return call(env, h, "poll", "()I");
}

JNIEXPORT jint JNICALL NATIVE(close)(JNIEnv *env, jclass cls, jlong h) {
  return call(env, h, "close", "()I");
}
