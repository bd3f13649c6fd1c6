#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) after the AARs are copied to target/aar/main:
#  1. aapt (v1): src/main/res + every AAR's res -> target/generated-sources/r/**/R.java
#     (the app's R and one R per library package, same ids) and target/resources.ap_ for Robolectric;
#  2. each AAR's classes.jar (and libs/*.jar) -> target/classes, or target/test-classes for the
#     test-only AARs in target/aar/test (androidx.test:monitor for Robolectric).
set -euo pipefail
OUT=${1:-target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/r

for a in "$OUT"/aar/main/*.aar "$OUT"/aar/test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done

res_args=(-S src/main/res)
pkgs=()
for aar in "$OUT"/aar/main/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" \
  "${res_args[@]}" "${assets[@]}" -J "$GEN" --extra-packages "$extra" -F "$OUT/resources.ap_"

unpack_classes() { # <aar dir> <dest>
  mkdir -p "$2"
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}
for aar in "$OUT"/aar/main/*/; do unpack_classes "$aar" "$OUT/classes"; done
for aar in "$OUT"/aar/test/*/; do unpack_classes "$aar" "$OUT/test-classes"; done
