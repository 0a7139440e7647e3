/* Shared by the native stand-ins in this folder: reads the samples of a 16-bit mono PCM WAV file. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

typedef struct { int rate; long n; int16_t *s; } wav_t;

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint16_t le16(const unsigned char *p) { return p[0] | p[1] << 8; }

/* 0 on success (free w->s afterwards), -1 when the file is missing or not 16-bit mono PCM. */
static int wav_read(const char *path, wav_t *w) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(len > 0 ? len : 1);
    if (!b || fread(b, 1, len, f) != (size_t) len) { fclose(f); free(b); return -1; }
    fclose(f);
    w->rate = 0;
    if (len < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) { free(b); return -1; }
    long pos = 12;
    while (pos + 8 <= len) {
        uint32_t size = le32(b + pos + 4);
        long body = pos + 8, end = body + size < len ? body + (long) size : len;
        if (!memcmp(b + pos, "fmt ", 4) && end - body >= 16) {
            if (le16(b + body) != 1 || le16(b + body + 2) != 1 || le16(b + body + 14) != 16) break;
            w->rate = (int) le32(b + body + 4);
        } else if (!memcmp(b + pos, "data", 4) && w->rate > 0) {
            w->n = (end - body) / 2;
            w->s = malloc(w->n > 0 ? w->n * sizeof(int16_t) : 1);
            for (long i = 0; i < w->n; i++) w->s[i] = (int16_t) le16(b + body + 2 * i);
            free(b);
            return 0;
        }
        pos = end + (size & 1);
    }
    free(b);
    return -1;
}
