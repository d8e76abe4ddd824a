#!/bin/sh
# Builds the native stand-ins for this machine: build.sh <java.home> <output folder>
# Each lib<name>.so is a symlink to lib<name>.so.0 (see reload.c).
set -e
src=$(dirname "$0")
mkdir -p "$2"
rm -f "$2"/lib*.so*
inc="-I$1/include -I$1/include/linux"
gcc -shared -fPIC -O2 $inc -o "$2/libffmpegkit.so.0" "$src/ffmpegkit.c" "$src/reload.c" -lpthread -ldl
gcc -shared -fPIC -O2 $inc -o "$2/libpl_droidsonroids_gif.so.0" "$src/gif.c" "$src/reload.c" -ldl
for lib in ffmpeg c++_shared marsxlog; do
  gcc -shared -fPIC -O2 $inc -o "$2/lib$lib.so.0" "$src/empty.c" "$src/reload.c" -ldl
done
for lib in ffmpegkit pl_droidsonroids_gif ffmpeg c++_shared marsxlog; do
  ln -s "lib$lib.so.0" "$2/lib$lib.so"
done
