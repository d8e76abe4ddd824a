/* Part of all the native stand-ins (libffmpegkit, libpl_droidsonroids_gif, libffmpeg, libc++_shared, libmarsxlog):
 * lets each be loaded again by another class loader, as every Robolectric sandbox does. The JVM refuses a library file
 * that another class loader has loaded, so build.sh makes lib<name>.so a symlink to lib<name>.so.0, and each load
 * points it at a new hard link of that file: the JVM sees a new file, the dynamic linker the library it already has. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void anchor(void)
{
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    Dl_info info;
    char base[4096], next[4200], tmp[4200];
    if (dladdr((void *) anchor, &info) && info.dli_fname) {
        snprintf(base, sizeof base, "%s", info.dli_fname);
        char *suffix = strstr(strrchr(base, '/'), ".so.");
        if (suffix) {
            suffix[3] = '\0';
            for (int k = 1;; k++) {
                snprintf(next, sizeof next, "%s.%d", base, k);
                if (link(info.dli_fname, next) == 0 || errno != EEXIST)
                    break;
            }
            snprintf(tmp, sizeof tmp, "%s.tmp%d", base, (int) getpid());
            unlink(tmp);
            if (symlink(strrchr(next, '/') + 1, tmp) == 0)
                rename(tmp, base);
        }
    }
    return JNI_VERSION_1_6;
}
