/* Stands in for libdcoffset, the native library behind record.check.Dcoffset, which cannot be had.
 * Only dcOffset, the one function the app calls: the DC offset of a 16-bit mono PCM WAV file. */
#include <jni.h>
#include <math.h>
#include "wav.h"

#define MAX_DC_OFFSET 0.005

/* 'T' when the mean sample is within MAX_DC_OFFSET of full scale from zero, 'F' when it is not or
 * the file is unreadable. */
JNIEXPORT jchar JNICALL Java_com_collection_audio_client_record_check_Dcoffset_dcOffset(JNIEnv *env, jclass cls, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    wav_t w;
    int r = wav_read(path, &w);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (r) return 'F';
    double sum = 0;
    for (long i = 0; i < w.n; i++) sum += w.s[i];
    free(w.s);
    return w.n > 0 && fabs(sum / w.n) / 32768 > MAX_DC_OFFSET ? 'F' : 'T';
}
