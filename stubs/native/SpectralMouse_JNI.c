/*
 * Stand-in for the spectrometer maker's native driver (libSpectralMouse_JNI), which can't be had.
 * A thin driver: it holds no device data. Each request goes out as one text line through the
 * Java static SpectralMouse_API.TransferFromNativeLibrary (the send task writes it to the serial
 * port), and the answer line comes back through TransferToNativeLibrary (the receive task).
 * Lines that don't start with the request's word are dropped; no answer within ANSWER_WAIT_MS
 * means failure (false / 0).
 *
 * Line protocol (request -> answer):
 *   ID                 -> ID product;model;serial;hardware;firmware;factoryCalMillis;
 *                            batterySamples;lifetimeSamples;unreadSamples;batteryCondition
 *   WHITE              -> WHITE whiteCalMillis w1 .. w5 f1 .. f5 drift
 *   SETWHITE millis w1 .. w5 -> SETWHITE drift
 *   STORE              -> STORE OK
 *   CAL                -> CAL OK
 *   COUNT              -> COUNT n
 *   NEXT mode          -> NEXT batteryCondition v1 .. v46, or NEXT NONE when no sample is left
 *   CLEAR              -> CLEAR OK
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LIBRARY_VERSION 20011106
#define ANSWER_WAIT_MS 1500
#define LINE_MAX_LEN 1024
#define DATA_LENGTH 46

static pthread_mutex_t requestLock = PTHREAD_MUTEX_INITIALIZER; /* one request at a time */
static pthread_mutex_t answerLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t answerArrived = PTHREAD_COND_INITIALIZER;
static char answer[LINE_MAX_LEN];
static int haveAnswer = 0;
static int openHandle = 0;

/* numbers on the wire always use '.', whatever the process locale */
static locale_t plainLocale(void) {
    static locale_t c = 0;
    if (!c)
        c = newlocale(LC_ALL_MASK, "C", 0);
    return c;
}

/* Sends line (without terminator) and waits for the answer that starts with word; the text after
 * "word " goes to out. Returns 1 when it came in time. */
static int request(JNIEnv *env, jclass cls, const char *line, const char *word, char *out) {
    char buf[LINE_MAX_LEN];
    size_t wordLen = strlen(word);
    int found = 0;
    struct timespec deadline;
    jmethodID send = (*env)->GetStaticMethodID(env, cls, "TransferFromNativeLibrary", "([BI)V");
    int len = snprintf(buf, sizeof buf, "%s\r\n", line);
    jbyteArray bytes = (*env)->NewByteArray(env, len);

    pthread_mutex_lock(&requestLock);
    pthread_mutex_lock(&answerLock);
    haveAnswer = 0;
    pthread_mutex_unlock(&answerLock);

    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) buf);
    (*env)->CallStaticVoidMethod(env, cls, send, bytes, len);
    (*env)->DeleteLocalRef(env, bytes);

    clock_gettime(CLOCK_REALTIME, &deadline);
    deadline.tv_sec += ANSWER_WAIT_MS / 1000;
    deadline.tv_nsec += (ANSWER_WAIT_MS % 1000) * 1000000L;
    if (deadline.tv_nsec >= 1000000000L) {
        deadline.tv_sec++;
        deadline.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&answerLock);
    while (!found) {
        while (!haveAnswer)
            if (pthread_cond_timedwait(&answerArrived, &answerLock, &deadline) != 0)
                break;
        if (!haveAnswer)
            break;
        haveAnswer = 0;
        if (strncmp(answer, word, wordLen) == 0 && answer[wordLen] == ' ') {
            strcpy(out, answer + wordLen + 1);
            found = 1;
        }
    }
    pthread_mutex_unlock(&answerLock);
    pthread_mutex_unlock(&requestLock);
    return found;
}

/* Reads up to max numbers from text; returns how many were read. */
static int numbers(const char *text, double *values, int max) {
    locale_t old = uselocale(plainLocale());
    int n = 0;
    char *end;
    while (n < max) {
        double v = strtod(text, &end);
        if (end == text)
            break;
        values[n++] = v;
        text = end;
    }
    uselocale(old);
    return n;
}

static jclass classOf(JNIEnv *env, jobject self) {
    return (*env)->GetObjectClass(env, self);
}

/* the answer "OK" to a plain command */
static jboolean command(JNIEnv *env, jclass cls, const char *word) {
    char out[LINE_MAX_LEN];
    return request(env, cls, word, word, out) && strcmp(out, "OK") == 0;
}

static void putString(JNIEnv *env, jbyteArray target, const char *text) {
    jsize room = (*env)->GetArrayLength(env, target);
    jsize len = (jsize) strlen(text);
    if (len > room - 1)
        len = room - 1;
    (*env)->SetByteArrayRegion(env, target, 0, len, (const jbyte *) text);
    (*env)->SetByteArrayRegion(env, target, len, 1, (const jbyte *) "");
}

JNIEXPORT jint JNICALL Java_SpectralMouse_1API_GetLibraryVersion(JNIEnv *env, jclass cls) {
    return LIBRARY_VERSION;
}

/* 1 = Windows, 2 = Macintosh; this host is neither */
JNIEXPORT jint JNICALL Java_SpectralMouse_1API_GetHost(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL Java_SpectralMouse_1API_TransferToNativeLibrary(JNIEnv *env, jclass cls,
                                                                       jbyteArray line, jint len) {
    char buf[LINE_MAX_LEN];
    if (len > LINE_MAX_LEN - 1)
        len = LINE_MAX_LEN - 1;
    (*env)->GetByteArrayRegion(env, line, 0, len, (jbyte *) buf);
    buf[len] = 0;   /* the line itself ends at its own NUL */
    pthread_mutex_lock(&answerLock);
    strcpy(answer, buf);
    haveAnswer = 1;
    pthread_cond_signal(&answerArrived);
    pthread_mutex_unlock(&answerLock);
}

JNIEXPORT jint JNICALL Java_SpectralMouse_1API_OpenSpectralMouseIO(JNIEnv *env, jobject self, jint port) {
    char out[LINE_MAX_LEN];
    if (port <= 0 || !request(env, classOf(env, self), "ID", "ID", out))
        return 0;
    openHandle = port;
    return openHandle;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_CloseSpectralMouseIO(JNIEnv *env, jobject self, jint handle) {
    if (handle <= 0 || handle != openHandle)
        return JNI_FALSE;
    openHandle = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetDeviceData(JNIEnv *env, jobject self,
        jbyteArray product, jbyteArray model, jbyteArray serial, jbyteArray hardware, jbyteArray firmware,
        jlongArray factoryCalTime, jintArray intData, jintArray batteryCondition) {
    char out[LINE_MAX_LEN];
    char *field[10];
    char *rest;
    double v[5];
    int i;
    if (!request(env, classOf(env, self), "ID", "ID", out))
        return JNI_FALSE;
    rest = out;
    for (i = 0; i < 10; i++)
        if ((field[i] = strsep(&rest, ";")) == NULL)
            return JNI_FALSE;
    for (i = 0; i < 5; i++)
        if (numbers(field[5 + i], &v[i], 1) != 1)
            return JNI_FALSE;
    putString(env, product, field[0]);
    putString(env, model, field[1]);
    putString(env, serial, field[2]);
    putString(env, hardware, field[3]);
    putString(env, firmware, field[4]);
    {
        jlong calTime = (jlong) v[0];
        jint counts[3] = {(jint) v[1], (jint) v[2], (jint) v[3]};
        jint battery = (jint) v[4];
        (*env)->SetLongArrayRegion(env, factoryCalTime, 0, 1, &calTime);
        (*env)->SetIntArrayRegion(env, intData, 0, 3, counts);
        (*env)->SetIntArrayRegion(env, batteryCondition, 0, 1, &battery);
    }
    return JNI_TRUE;
}

/* WHITE answer: time, 5 white values, 5 factory values, drift */
static int white(JNIEnv *env, jclass cls, double *v) {
    char out[LINE_MAX_LEN];
    return request(env, cls, "WHITE", "WHITE", out) && numbers(out, v, 12) == 12;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetWhiteCalAll(JNIEnv *env, jobject self, jlongArray time,
        jdoubleArray regularW, jdoubleArray factoryW, jdoubleArray prevDrift) {
    double v[12];
    jlong t;
    if (!white(env, classOf(env, self), v))
        return JNI_FALSE;
    t = (jlong) v[0];
    (*env)->SetLongArrayRegion(env, time, 0, 1, &t);
    (*env)->SetDoubleArrayRegion(env, regularW, 0, 5, v + 1);
    (*env)->SetDoubleArrayRegion(env, factoryW, 0, 5, v + 6);
    (*env)->SetDoubleArrayRegion(env, prevDrift, 0, 1, v + 11);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetWhiteCalData(JNIEnv *env, jobject self, jlongArray time,
        jdoubleArray regularW, jdoubleArray prevDrift) {
    double v[12];
    jlong t;
    if (!white(env, classOf(env, self), v))
        return JNI_FALSE;
    t = (jlong) v[0];
    (*env)->SetLongArrayRegion(env, time, 0, 1, &t);
    (*env)->SetDoubleArrayRegion(env, regularW, 0, 5, v + 1);
    (*env)->SetDoubleArrayRegion(env, prevDrift, 0, 1, v + 11);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetFactoryWhiteCalData(JNIEnv *env, jobject self,
        jdoubleArray whiteCal) {
    double v[12];
    if (!white(env, classOf(env, self), v))
        return JNI_FALSE;
    (*env)->SetDoubleArrayRegion(env, whiteCal, 0, 5, v + 6);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_SetWhiteCalData(JNIEnv *env, jobject self, jlong time,
        jdoubleArray regularW, jdoubleArray prevDrift) {
    char line[LINE_MAX_LEN], out[LINE_MAX_LEN];
    double w[5], drift;
    locale_t old;
    (*env)->GetDoubleArrayRegion(env, regularW, 0, 5, w);
    old = uselocale(plainLocale());
    snprintf(line, sizeof line, "SETWHITE %lld %.17g %.17g %.17g %.17g %.17g",
             (long long) time, w[0], w[1], w[2], w[3], w[4]);
    uselocale(old);
    if (!request(env, classOf(env, self), line, "SETWHITE", out) || numbers(out, &drift, 1) != 1)
        return JNI_FALSE;
    (*env)->SetDoubleArrayRegion(env, prevDrift, 0, 1, &drift);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_StoreWhiteCalData(JNIEnv *env, jobject self) {
    return command(env, classOf(env, self), "STORE");
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_UploadCalData(JNIEnv *env, jclass cls) {
    return command(env, cls, "CAL");
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_ClearSamples(JNIEnv *env, jclass cls) {
    return command(env, cls, "CLEAR");
}

JNIEXPORT jint JNICALL Java_SpectralMouse_1API_GetNumSamples(JNIEnv *env, jclass cls) {
    char out[LINE_MAX_LEN];
    double n;
    if (!request(env, cls, "COUNT", "COUNT", out) || numbers(out, &n, 1) != 1)
        return 0;
    return (jint) n;
}

/* NEXT answer: battery condition and 46 values; 0 when no sample is left or nothing answers */
static int next(JNIEnv *env, jobject self, jint mode, jdoubleArray data, double *battery) {
    char line[64], out[LINE_MAX_LEN];
    double v[DATA_LENGTH + 1];
    snprintf(line, sizeof line, "NEXT %d", (int) mode);
    if (!request(env, classOf(env, self), line, "NEXT", out) || numbers(out, v, DATA_LENGTH + 1) != DATA_LENGTH + 1)
        return 0;
    (*env)->SetDoubleArrayRegion(env, data, 0, DATA_LENGTH, v + 1);
    *battery = v[0];
    return 1;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetNextMeasurement__I_3D(JNIEnv *env, jobject self,
        jint mode, jdoubleArray data) {
    double battery;
    return next(env, self, mode, data, &battery) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_SpectralMouse_1API_GetNextMeasurement__I_3D_3I(JNIEnv *env, jobject self,
        jint mode, jdoubleArray data, jintArray lowBattery) {
    double battery;
    jint condition;
    if (!next(env, self, mode, data, &battery))
        return JNI_FALSE;
    condition = (jint) battery;
    (*env)->SetIntArrayRegion(env, lowBattery, 0, 1, &condition);
    return JNI_TRUE;
}
