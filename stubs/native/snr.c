/* Stands in for libsnr, the native library behind com.zalletia.utils.Snr, which cannot be had.
 * Only JudgeClip, the one function the app calls: clipping in a 16-bit mono PCM WAV file. */
#include <jni.h>
#include "wav.h"

#define CLIP_LEVEL 32600
#define CLIP_RUN 3

/* Looks from `start` seconds after the beginning to `end` seconds before the end for CLIP_RUN or
 * more consecutive samples at full scale: 1 when found, 0 when not, -1 when the file is unreadable. */
JNIEXPORT jint JNICALL Java_com_zalletia_utils_Snr_JudgeClip(JNIEnv *env, jclass cls, jstring jpath, jdouble start, jdouble end) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    wav_t w;
    int r = wav_read(path, &w);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (r) return -1;
    long from = (long) (start * w.rate), to = w.n - (long) (end * w.rate);
    int run = 0, clipped = 0;
    for (long i = from < 0 ? 0 : from; i < to && !clipped; i++) {
        run = abs(w.s[i]) >= CLIP_LEVEL ? run + 1 : 0;
        clipped = run >= CLIP_RUN;
    }
    free(w.s);
    return clipped;
}
