/* Stands in for liblossenergy, the native library behind record.check.Lossenergy, which cannot be
 * had. Only the functions the app calls, getLossenergy (dropouts) and getDisturb (mains hum),
 * on a 16-bit mono PCM WAV file; each returns 1 when found, 0 when not, -1 when the file is unreadable. */
#include <jni.h>
#include <math.h>
#include "wav.h"

#define LOUD_RMS 1000.0 /* of the 10 ms on each side of a dropout */
#define HUM_LEVEL 30.0  /* amplitude of a 50 or 60 Hz tone over the whole file */
#define HUM_RATIO 4.0   /* times the amplitude 5 Hz either side of it */

static int load(JNIEnv *env, jstring jpath, wav_t *w) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int r = wav_read(path, w);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return r;
}

static double rms(const wav_t *w, long from, long to) {
    double sum = 0;
    for (long i = from; i < to; i++) sum += (double) w->s[i] * w->s[i];
    return sqrt(sum / (to - from));
}

/* A dropout: 5 ms or more of samples that are exactly zero, with loud sound in the 10 ms before
 * and after it, as when the recorder lost data in the middle of speech. */
JNIEXPORT jint JNICALL Java_com_collection_audio_client_record_check_Lossenergy_getLossenergy(JNIEnv *env, jclass cls, jstring jpath) {
    wav_t w;
    if (load(env, jpath, &w)) return -1;
    long side = w.rate / 100, found = 0;
    for (long i = side; i < w.n - side && !found; i++) {
        if (w.s[i] != 0) continue;
        long k = i;
        while (k < w.n && w.s[k] == 0) k++;
        found = k - i >= w.rate / 200 && k + side <= w.n && rms(&w, i - side, i) >= LOUD_RMS && rms(&w, k, k + side) >= LOUD_RMS;
        i = k;
    }
    free(w.s);
    return (jint) found;
}

/* Amplitude of the tone at hz over the whole file (Goertzel). */
static double tone(const wav_t *w, double hz) {
    double c = 2 * cos(2 * M_PI * hz / w->rate), s1 = 0, s2 = 0;
    for (long i = 0; i < w->n; i++) {
        double s0 = w->s[i] + c * s1 - s2;
        s2 = s1;
        s1 = s0;
    }
    return 2 * sqrt(fmax(0, s1 * s1 + s2 * s2 - c * s1 * s2)) / w->n;
}

/* A mains hum: a steady tone at hz, well above the sound beside it. */
static int hum(const wav_t *w, double hz) {
    double a = tone(w, hz);
    return a > HUM_LEVEL && a > HUM_RATIO * fmax(tone(w, hz - 5), tone(w, hz + 5));
}

JNIEXPORT jint JNICALL Java_com_collection_audio_client_record_check_Lossenergy_getDisturb(JNIEnv *env, jclass cls, jstring jpath) {
    wav_t w;
    if (load(env, jpath, &w)) return -1;
    int found = w.n > 0 && (hum(&w, 50) || hum(&w, 60));
    free(w.s);
    return found;
}
