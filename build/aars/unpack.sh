#!/usr/bin/env bash
# Unpacks each copied AAR into target/unpacked/<name>/ (res, R.txt, manifest, assets) and merges the classes
# (classes.jar and libs/*.jar) into target/aar-classes.jar, the test-only AARs into target/aar-test-classes.jar.
set -euo pipefail
target=$1
merge() { # $1 = folder of .aar files, $2 = merged jar
  local tmp="$target/merge-$(basename "$1")"
  rm -rf "$tmp"; mkdir -p "$tmp/classes"
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/unpacked/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$tmp/classes" -x "META-INF/*" || [ $? = 11 ]  # 11: nothing but META-INF
      # Kotlin finds top-level functions (bundleOf, ...) through the modules' .kotlin_module files.
      unzip -q -o "$jar" "META-INF/*.kotlin_module" -d "$tmp/classes" || [ $? = 11 ]
    done
  done
  (cd "$tmp/classes" && jar cf "$2" .)
  rm -rf "$tmp"
}
merge "$target/aar" "$target/aar-classes.jar"
merge "$target/aar-test" "$target/aar-test-classes.jar"
