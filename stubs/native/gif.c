/* Stands in for libpl_droidsonroids_gif.so, the JNI library of android-gif-drawable (pl.droidsonroids.gif.GifInfoHandle),
 * whose served build holds only Android libraries. Decodes the whole GIF at open (LZW, interlace, transparency,
 * disposal) into one full-canvas ARGB picture per frame; the members the app reaches through GifDecoder:
 * openByteArray, openFile, openStream, getWidth, getHeight, getNumberOfFrames, getDuration, getFrameDuration,
 * seekToFrame and seekToTime (into the Bitmap by its setPixels), free. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height, frames, duration;
    int *delays;         /* ms per frame */
    uint32_t **pictures; /* ARGB, width * height each */
} Gif;

typedef struct {
    const uint8_t *p;
    size_t left;
} Reader;

static int byte_at(Reader *r)
{
    if (r->left == 0) return -1;
    r->left--;
    return *r->p++;
}

static int u16(Reader *r)
{
    int a = byte_at(r), b = byte_at(r);
    return a < 0 || b < 0 ? -1 : a | b << 8;
}

/* The sub-blocks of an image's data joined into one buffer. */
static uint8_t *sub_blocks(Reader *r, size_t *size)
{
    size_t cap = 4096, n = 0;
    uint8_t *out = malloc(cap);
    for (int len; (len = byte_at(r)) > 0;) {
        if ((size_t) len > r->left) break;
        if (n + len > cap) out = realloc(out, cap = (n + len) * 2);
        memcpy(out + n, r->p, len);
        n += len;
        r->p += len;
        r->left -= len;
    }
    *size = n;
    return out;
}

/* LZW decoding of count colour indices into out; returns how many were decoded. */
static size_t lzw(const uint8_t *data, size_t size, int min_size, uint8_t *out, size_t count)
{
    uint16_t prefix[4096];
    uint8_t suffix[4096], stack[4097];
    if (min_size < 2 || min_size > 11) return 0;
    int clear = 1 << min_size, end = clear + 1, code_size = min_size + 1, next = clear + 2, old = -1;
    uint8_t first = 0;
    size_t n = 0, bit = 0;
    for (int i = 0; i < clear; i++) {
        prefix[i] = 0;
        suffix[i] = i;
    }
    while (n < count && bit + code_size <= size * 8) {
        int code = 0;
        for (int i = 0; i < code_size; i++, bit++) code |= ((data[bit >> 3] >> (bit & 7)) & 1) << i;
        if (code == clear) {
            code_size = min_size + 1;
            next = clear + 2;
            old = -1;
            continue;
        }
        if (code == end) break;
        if (old < 0) {
            if (code >= clear) break;
            out[n++] = first = code;
            old = code;
            continue;
        }
        int in = code, top = 0;
        if (code >= next) {
            stack[top++] = first;
            code = old;
        }
        while (code >= clear) {
            stack[top++] = suffix[code];
            code = prefix[code];
        }
        stack[top++] = first = code;
        while (top > 0 && n < count) out[n++] = stack[--top];
        if (next < 4096) {
            prefix[next] = old;
            suffix[next] = first;
            next++;
            if (next == 1 << code_size && code_size < 12) code_size++;
        }
        old = in;
    }
    return n;
}

static void gif_free(Gif *gif)
{
    if (!gif) return;
    for (int i = 0; i < gif->frames; i++) free(gif->pictures[i]);
    free(gif->pictures);
    free(gif->delays);
    free(gif);
}

static Gif *gif_decode(const uint8_t *bytes, size_t length)
{
    Reader r = {bytes, length};
    if (length < 13 || memcmp(bytes, "GIF8", 4) != 0) return NULL;
    r.p += 6;
    r.left -= 6;
    Gif *gif = calloc(1, sizeof(Gif));
    gif->width = u16(&r);
    gif->height = u16(&r);
    int flags = byte_at(&r);
    byte_at(&r);
    byte_at(&r);
    if (gif->width <= 0 || gif->height <= 0) {
        free(gif);
        return NULL;
    }
    uint32_t global[256] = {0}, local[256];
    if (flags & 0x80) {
        for (int i = 0; i < 2 << (flags & 7); i++) {
            int red = byte_at(&r), green = byte_at(&r), blue = byte_at(&r);
            global[i] = 0xff000000u | red << 16 | green << 8 | blue;
        }
    }
    size_t pixels = (size_t) gif->width * gif->height;
    uint32_t *canvas = calloc(pixels, 4), *saved = malloc(pixels * 4);
    int delay = 0, disposal = 0, transparent = -1;
    for (int block; (block = byte_at(&r)) >= 0 && block != 0x3b;) {
        if (block == 0x21) {
            int label = byte_at(&r);
            if (label == 0xf9 && r.left >= 6 && r.p[0] == 4) {
                int packed = r.p[1];
                disposal = packed >> 2 & 7;
                delay = r.p[2] | r.p[3] << 8;
                transparent = packed & 1 ? r.p[4] : -1;
            }
            size_t skipped;
            free(sub_blocks(&r, &skipped));
        } else if (block == 0x2c) {
            int left = u16(&r), top = u16(&r), w = u16(&r), h = u16(&r), packed = byte_at(&r);
            uint32_t *palette = global;
            if (packed & 0x80) {
                for (int i = 0; i < 2 << (packed & 7); i++) {
                    int red = byte_at(&r), green = byte_at(&r), blue = byte_at(&r);
                    local[i] = 0xff000000u | red << 16 | green << 8 | blue;
                }
                palette = local;
            }
            int min_size = byte_at(&r);
            size_t size;
            uint8_t *data = sub_blocks(&r, &size);
            if (w <= 0 || h <= 0) {
                free(data);
                continue;
            }
            uint8_t *indices = calloc((size_t) w * h, 1);
            lzw(data, size, min_size, indices, (size_t) w * h);
            free(data);
            if (disposal == 3) memcpy(saved, canvas, pixels * 4);
            for (int row = 0; row < h; row++) {
                int y = row;
                if (packed & 0x40) { /* interlaced: passes of every 8th, 8th (from 4), 4th (from 2), 2nd (from 1) row */
                    int p1 = (h + 7) / 8, p2 = (h + 3) / 8, p3 = (h + 1) / 4;
                    y = row < p1 ? row * 8 : row < p1 + p2 ? (row - p1) * 8 + 4
                        : row < p1 + p2 + p3 ? (row - p1 - p2) * 4 + 2 : (row - p1 - p2 - p3) * 2 + 1;
                }
                if (top + y >= gif->height) continue;
                for (int x = 0; x < w && left + x < gif->width; x++) {
                    int index = indices[(size_t) row * w + x];
                    if (index != transparent) canvas[(size_t) (top + y) * gif->width + left + x] = palette[index];
                }
            }
            free(indices);
            gif->pictures = realloc(gif->pictures, sizeof(uint32_t *) * (gif->frames + 1));
            gif->delays = realloc(gif->delays, sizeof(int) * (gif->frames + 1));
            gif->pictures[gif->frames] = malloc(pixels * 4);
            memcpy(gif->pictures[gif->frames], canvas, pixels * 4);
            /* A delay under 20 ms is shown as 100 ms, as browsers and Android's players do. */
            gif->delays[gif->frames] = delay < 2 ? 100 : delay * 10;
            gif->duration += gif->delays[gif->frames];
            gif->frames++;
            if (disposal == 2) {
                for (int y = top; y < top + h && y < gif->height; y++)
                    for (int x = left; x < left + w && x < gif->width; x++) canvas[(size_t) y * gif->width + x] = 0;
            } else if (disposal == 3) {
                memcpy(canvas, saved, pixels * 4);
            }
            delay = 0;
            disposal = 0;
            transparent = -1;
        } else {
            break;
        }
    }
    free(canvas);
    free(saved);
    if (gif->frames == 0) {
        gif_free(gif);
        return NULL;
    }
    return gif;
}

static jlong open_or_throw(JNIEnv *env, const uint8_t *bytes, size_t length)
{
    Gif *gif = gif_decode(bytes, length);
    if (!gif) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "GIF decoding failed");
    return (jlong) (intptr_t) gif;
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openByteArray(JNIEnv *env, jclass c, jbyteArray array)
{
    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jlong handle = open_or_throw(env, (const uint8_t *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return handle;
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openFile(JNIEnv *env, jclass c, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!f) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), "cannot open the GIF file");
        return 0;
    }
    size_t cap = 65536, n = 0, got;
    uint8_t *bytes = malloc(cap);
    while ((got = fread(bytes + n, 1, cap - n, f)) > 0)
        if ((n += got) == cap) bytes = realloc(bytes, cap *= 2);
    fclose(f);
    jlong handle = open_or_throw(env, bytes, n);
    free(bytes);
    return handle;
}

JNIEXPORT jlong JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_openStream(JNIEnv *env, jclass c, jobject stream)
{
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([BII)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 65536);
    size_t cap = 65536, n = 0;
    uint8_t *bytes = malloc(cap);
    for (jint got; (got = (*env)->CallIntMethod(env, stream, read, buffer, 0, 65536)) > 0;) {
        if (n + got > cap) bytes = realloc(bytes, cap = (n + got) * 2);
        (*env)->GetByteArrayRegion(env, buffer, 0, got, (jbyte *) bytes + n);
        n += got;
    }
    jlong handle = (*env)->ExceptionCheck(env) ? 0 : open_or_throw(env, bytes, n);
    free(bytes);
    return handle;
}

#define GIF(handle) ((Gif *) (intptr_t) (handle))

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_getWidth(JNIEnv *env, jclass c, jlong h)
{
    return h ? GIF(h)->width : 0;
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_getHeight(JNIEnv *env, jclass c, jlong h)
{
    return h ? GIF(h)->height : 0;
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_getNumberOfFrames(JNIEnv *env, jclass c, jlong h)
{
    return h ? GIF(h)->frames : 0;
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_getDuration(JNIEnv *env, jclass c, jlong h)
{
    return h ? GIF(h)->duration : 0;
}

JNIEXPORT jint JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_getFrameDuration(JNIEnv *env, jclass c, jlong h, jint index)
{
    return h && index >= 0 && index < GIF(h)->frames ? GIF(h)->delays[index] : -1;
}

static void draw(JNIEnv *env, Gif *gif, int index, jobject bitmap)
{
    int count = gif->width * gif->height;
    jintArray pixels = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, pixels, 0, count, (const jint *) gif->pictures[index]);
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, set, pixels, 0, gif->width, 0, 0, gif->width, gif->height);
    (*env)->DeleteLocalRef(env, pixels);
}

JNIEXPORT void JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_seekToFrame(JNIEnv *env, jclass c, jlong h, jint index, jobject bitmap)
{
    if (!h) return;
    Gif *gif = GIF(h);
    draw(env, gif, index < 0 ? 0 : index >= gif->frames ? gif->frames - 1 : index, bitmap);
}

JNIEXPORT void JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_seekToTime(JNIEnv *env, jclass c, jlong h, jint ms, jobject bitmap)
{
    if (!h) return;
    Gif *gif = GIF(h);
    int index = 0;
    for (int at = gif->delays[0]; index < gif->frames - 1 && at <= ms; at += gif->delays[++index]) {
    }
    draw(env, gif, index, bitmap);
}

JNIEXPORT void JNICALL Java_pl_droidsonroids_gif_GifInfoHandle_free(JNIEnv *env, jclass c, jlong h)
{
    gif_free(GIF(h));
}
