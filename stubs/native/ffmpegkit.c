/* Stands in for libffmpegkit.so, the JNI library behind com.jalvetec.ffmpegkit.FFmpegKit (nativeExec,
 * nativeMixAudio, nativeExit) and com.jalvetec.laihuabase.render.encode.FFmpegEncode (nativeInit,
 * nativeEncodeFrame, nativeEncodeDone, nativeRelease). Every job is handed to the machine's ffmpeg program. */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* RenderModel.fps: the frame rate the render draws at. */
#define RENDER_FPS 25
#define MAX_RUNNING 16

static pid_t running[MAX_RUNNING];
static pthread_mutex_t running_lock = PTHREAD_MUTEX_INITIALIZER;

static void track(pid_t pid, pid_t replace)
{
    pthread_mutex_lock(&running_lock);
    for (int i = 0; i < MAX_RUNNING; i++) {
        if (running[i] == replace) {
            running[i] = pid;
            break;
        }
    }
    pthread_mutex_unlock(&running_lock);
}

/* Starts ffmpeg with args (args[0] is the program name); in_fd and err_fd become its stdin and stderr when >= 0. */
static pid_t spawn_ffmpeg(char **args, int in_fd, int err_fd)
{
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t attr;
    sigset_t none, all;
    pid_t pid;
    /* the JVM's signal mask and handlers are not ffmpeg's */
    sigemptyset(&none);
    sigfillset(&all);
    posix_spawnattr_init(&attr);
    posix_spawnattr_setflags(&attr, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    posix_spawnattr_setsigmask(&attr, &none);
    posix_spawnattr_setsigdefault(&attr, &all);
    posix_spawn_file_actions_init(&fa);
    if (in_fd >= 0)
        posix_spawn_file_actions_adddup2(&fa, in_fd, 0);
    else
        posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (err_fd >= 0)
        posix_spawn_file_actions_adddup2(&fa, err_fd, 2);
    int rc = posix_spawnp(&pid, "ffmpeg", &fa, &attr, args, environ);
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&attr);
    return rc == 0 ? pid : -1;
}

/* Waits for ffmpeg and returns its exit status (128 + signal if it was killed). */
static int wait_ffmpeg(pid_t pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0) {
    }
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}

static char **java_args(JNIEnv *env, jobjectArray array, int skip, int extra)
{
    int n = (*env)->GetArrayLength(env, array) - skip;
    char **args = calloc(n + extra + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i + skip);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        args[extra + i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return args;
}

static void free_args(char **args)
{
    for (char **a = args; *a; a++)
        free(*a);
    free(args);
}

/* ---- FFmpegKit.execCommand: runs on its own thread and reports through OnCommandExecListener ---- */

struct exec_job {
    JavaVM *vm;
    jobject listener;
    char **args;
};

static void call(JNIEnv *env, jobject listener, const char *name, const char *sig, jint arg)
{
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (sig[1] == 'I')
        (*env)->CallVoidMethod(env, listener, m, arg);
    else
        (*env)->CallVoidMethod(env, listener, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

/* "[[HH:]MM:]SS[.fff]" to microseconds, without the locale's decimal mark */
static long long parse_time(const char *s)
{
    long long t = 0, part = 0, frac = 0, scale = 1000000;
    for (; *s; s++) {
        if (*s >= '0' && *s <= '9') {
            part = part * 10 + (*s - '0');
        } else if (*s == ':') {
            t = (t + part) * 60;
            part = 0;
        } else {
            if (*s == '.')
                for (s++; *s >= '0' && *s <= '9'; s++)
                    frac += (*s - '0') * (scale /= 10);
            break;
        }
    }
    return (t + part) * 1000000 + frac;
}

static void *exec_thread(void *arg)
{
    struct exec_job *job = arg;
    JavaVM *vm = job->vm;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    call(env, job->listener, "onStart", "()V", 0);

    int fds[2];
    pipe2(fds, O_CLOEXEC);
    pid_t pid = spawn_ffmpeg(job->args, -1, fds[1]);
    close(fds[1]);
    int status = 1;
    if (pid > 0) {
        track(pid, 0);
        /* ffmpeg's log and its -progress lines arrive on one pipe: the length is the first input's "Duration:"
         * or the -t given if shorter, each out_time_us the position reached. */
        FILE *log = fdopen(fds[0], "r");
        char line[4096], last[4096] = "";
        long long total = 0;
        int percent = -1, probed = 0;
        for (char **a = job->args; *a && a[1]; a++) {
            if (strcmp(*a, "-t") == 0)
                total = parse_time(a[1]);
        }
        while (fgets(line, sizeof line, log)) {
            char *d = strstr(line, "Duration: ");
            if (d && !probed && d[10] != 'N') {
                long long length = parse_time(d + 10);
                if (total == 0 || length < total)
                    total = length;
                probed = 1;
            } else if (strncmp(line, "out_time_us=", 12) == 0) {
                long long t = atoll(line + 12);
                int p = total > 0 ? (int) (t * 100 / total) : 0;
                p = p < 0 ? 0 : p > 100 ? 100 : p;
                if (p != percent) {
                    percent = p;
                    call(env, job->listener, "onProgress", "(I)V", p);
                }
            } else if (!strchr(line, '=')) {
                strcpy(last, line);
            }
        }
        fclose(log);
        status = wait_ffmpeg(pid);
        track(0, pid);
        if (status != 0)
            fprintf(stderr, "ffmpeg exited with %d: %s", status, last);
    } else {
        close(fds[0]);
    }
    call(env, job->listener, status == 0 ? "onSuccess" : "onFailure", "()V", 0);

    (*env)->DeleteGlobalRef(env, job->listener);
    free_args(job->args);
    free(job);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL
Java_com_jalvetec_ffmpegkit_FFmpegKit_nativeExec(JNIEnv *env, jobject thiz, jint argc, jobjectArray argv, jobject listener)
{
    static const char *head[] = {"ffmpeg", "-nostdin", "-hide_banner", "-nostats", "-progress", "pipe:2"};
    const int nhead = sizeof head / sizeof *head;
    struct exec_job *job = malloc(sizeof *job);
    (*env)->GetJavaVM(env, &job->vm);
    job->listener = (*env)->NewGlobalRef(env, listener);
    /* argv holds the options only, or starts with the program name itself */
    jstring first = argc > 0 ? (*env)->GetObjectArrayElement(env, argv, 0) : NULL;
    const char *c = first ? (*env)->GetStringUTFChars(env, first, NULL) : NULL;
    int skip = c && strcmp(c, "ffmpeg") == 0;
    if (c)
        (*env)->ReleaseStringUTFChars(env, first, c);
    if (first)
        (*env)->DeleteLocalRef(env, first);
    job->args = java_args(env, argv, skip, nhead);
    for (int i = 0; i < nhead; i++)
        job->args[i] = strdup(head[i]);

    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&t, &attr, exec_thread, job);
    pthread_attr_destroy(&attr);
    return rc;
}

JNIEXPORT void JNICALL
Java_com_jalvetec_ffmpegkit_FFmpegKit_nativeExit(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&running_lock);
    for (int i = 0; i < MAX_RUNNING; i++) {
        if (running[i] > 0)
            kill(running[i], SIGTERM);
    }
    pthread_mutex_unlock(&running_lock);
}

/* ---- FFmpegKit.mixAudio: input i plays from startTimes[i] to endTimes[i] ms (repeating if it is shorter),
 * at volumes[i]; all are mixed into output. Returns 0 on success. One ffmpeg run does it, so tmpDir stays unused. ---- */

/* milliseconds (or thousandths) as "S.mmm", free of the locale's decimal mark */
static char *thousandths(char *p, int v)
{
    return p + sprintf(p, "%d.%03d", v / 1000, v % 1000);
}

JNIEXPORT jint JNICALL
Java_com_jalvetec_ffmpegkit_FFmpegKit_nativeMixAudio(JNIEnv *env, jobject thiz, jobjectArray input, jstring tmpDir,
                                                    jintArray startTimes, jintArray endTimes, jfloatArray volumes,
                                                    jstring output)
{
    int n = (*env)->GetArrayLength(env, input);
    jint *start = (*env)->GetIntArrayElements(env, startTimes, NULL);
    jint *end = (*env)->GetIntArrayElements(env, endTimes, NULL);
    jfloat *volume = (*env)->GetFloatArrayElements(env, volumes, NULL);
    char **paths = java_args(env, input, 0, 0);
    char **args = calloc(4 * n + 16, sizeof(char *));
    char *filter = malloc(200 * n + 100), *f = filter;
    int a = 0, used = 0;
    args[a++] = strdup("ffmpeg");
    args[a++] = strdup("-nostdin");
    args[a++] = strdup("-hide_banner");
    args[a++] = strdup("-loglevel");
    args[a++] = strdup("error");
    args[a++] = strdup("-y");
    for (int i = 0; i < n; i++) {
        if (end[i] <= start[i])
            continue;
        args[a++] = strdup("-stream_loop");
        args[a++] = strdup("-1");
        args[a++] = strdup("-i");
        args[a++] = strdup(paths[i]);
        f += sprintf(f, "[%d:a]atrim=duration=", used);
        f = thousandths(f, end[i] - start[i]);
        f += sprintf(f, ",asetpts=PTS-STARTPTS,volume=");
        f = thousandths(f, (int) (volume[i] * 1000 + 0.5f));
        f += sprintf(f, ",adelay=%d:all=1[a%d];", start[i], used);
        used++;
    }
    for (int i = 0; i < used; i++)
        f += sprintf(f, "[a%d]", i);
    sprintf(f, "amix=inputs=%d:duration=longest:dropout_transition=0:normalize=0[out]", used);
    args[a++] = strdup("-filter_complex");
    args[a++] = strdup(filter);
    args[a++] = strdup("-map");
    args[a++] = strdup("[out]");
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    args[a++] = strdup(out);
    (*env)->ReleaseStringUTFChars(env, output, out);

    int status = -1;
    if (used > 0) {
        pid_t pid = spawn_ffmpeg(args, -1, -1);
        if (pid > 0) {
            track(pid, 0);
            status = wait_ffmpeg(pid);
            track(0, pid);
        }
    }
    free(filter);
    free_args(args);
    free_args(paths);
    (*env)->ReleaseIntArrayElements(env, startTimes, start, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, endTimes, end, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, volumes, volume, JNI_ABORT);
    return status;
}

/* ---- FFmpegEncode: an ffmpeg reading raw RGBA frames on a pipe, writing H.264 in MP4; its handle lives in the
 * Kotlin field nativeObject. ---- */

struct encoder {
    pid_t pid;
    int fd;
    jintArray pixels;
    unsigned char *rgba;
    int size;
};

static jfieldID handle_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID id = (*env)->GetFieldID(env, cls, "nativeObject", "J");
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static struct encoder *get_encoder(JNIEnv *env, jobject thiz)
{
    return (struct encoder *) (intptr_t) (*env)->GetLongField(env, thiz, handle_field(env, thiz));
}

JNIEXPORT void JNICALL
Java_com_jalvetec_laihuabase_render_encode_FFmpegEncode_nativeInit(JNIEnv *env, jobject thiz, jstring path, jint width,
                                                                   jint height)
{
    char size[32], fps[16];
    snprintf(size, sizeof size, "%dx%d", width, height);
    snprintf(fps, sizeof fps, "%d", RENDER_FPS);
    const char *out = (*env)->GetStringUTFChars(env, path, NULL);
    char *args[] = {"ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "rawvideo", "-pix_fmt", "rgba",
                    "-s", size, "-r", fps, "-i", "-", "-c:v", "libx264", "-pix_fmt", "yuv420p", (char *) out, NULL};
    int fds[2];
    pipe2(fds, O_CLOEXEC);
    struct encoder *enc = calloc(1, sizeof *enc);
    enc->pid = spawn_ffmpeg(args, fds[0], -1);
    (*env)->ReleaseStringUTFChars(env, path, out);
    close(fds[0]);
    enc->fd = fds[1];
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), (jlong) (intptr_t) enc);
}

JNIEXPORT void JNICALL
Java_com_jalvetec_laihuabase_render_encode_FFmpegEncode_nativeEncodeFrame(JNIEnv *env, jobject thiz, jobject bitmap)
{
    struct encoder *enc = get_encoder(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if (enc->size != w * h) {
        if (enc->pixels)
            (*env)->DeleteGlobalRef(env, enc->pixels);
        jintArray local = (*env)->NewIntArray(env, w * h);
        enc->pixels = (*env)->NewGlobalRef(env, local);
        (*env)->DeleteLocalRef(env, local);
        enc->rgba = realloc(enc->rgba, (size_t) w * h * 4);
        enc->size = w * h;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"), enc->pixels, 0, w,
                           0, 0, w, h);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env))
        return;
    jint *argb = (*env)->GetIntArrayElements(env, enc->pixels, NULL);
    for (int i = 0; i < enc->size; i++) {
        unsigned int c = (unsigned int) argb[i];
        enc->rgba[4 * i] = c >> 16;
        enc->rgba[4 * i + 1] = c >> 8;
        enc->rgba[4 * i + 2] = c;
        enc->rgba[4 * i + 3] = c >> 24;
    }
    (*env)->ReleaseIntArrayElements(env, enc->pixels, argb, JNI_ABORT);
    size_t left = (size_t) enc->size * 4;
    unsigned char *p = enc->rgba;
    while (left > 0) {
        ssize_t n = write(enc->fd, p, left);
        if (n <= 0)
            break;
        p += n;
        left -= n;
    }
}

/* Closing the pipe ends ffmpeg's input: it writes the rest of the file and exits. */
static void finish(struct encoder *enc)
{
    if (enc->fd >= 0) {
        close(enc->fd);
        enc->fd = -1;
    }
    if (enc->pid > 0) {
        wait_ffmpeg(enc->pid);
        enc->pid = 0;
    }
}

JNIEXPORT void JNICALL
Java_com_jalvetec_laihuabase_render_encode_FFmpegEncode_nativeEncodeDone(JNIEnv *env, jobject thiz)
{
    finish(get_encoder(env, thiz));
}

JNIEXPORT void JNICALL
Java_com_jalvetec_laihuabase_render_encode_FFmpegEncode_nativeRelease(JNIEnv *env, jobject thiz)
{
    struct encoder *enc = get_encoder(env, thiz);
    if (!enc)
        return;
    finish(enc);
    if (enc->pixels)
        (*env)->DeleteGlobalRef(env, enc->pixels);
    free(enc->rgba);
    free(enc);
    (*env)->SetLongField(env, thiz, handle_field(env, thiz), 0);
}
