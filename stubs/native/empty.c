/* Stands in for libffmpeg.so, libc++_shared.so and libmarsxlog.so (built from this file and reload.c under each
 * name): the app only loads them; what it calls natively lives in libffmpegkit (ffmpegkit.c). */
