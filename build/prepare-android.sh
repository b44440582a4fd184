#!/bin/bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml).
#  - makes sure Debian's aapt and framework-res.apk are installed
#  - unzips each unpacked AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  - runs aapt over src/main/res + every AAR's res/ -> R.java for the app and each library package, and resources.ap_
set -euo pipefail
: "${BASEDIR:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${RES_APK:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "[prepare-android] installing aapt + android-framework-res with apt-get"
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
    || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
fi

# pull 'package="..."' out of an AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# unzip one .aar into <aar>.d/ (classes.jar, libs/, res/, AndroidManifest.xml), then its jars into $2
unpack() { # $1 = file.aar, $2 = destination classes dir
  local u="${1%.aar}.d"
  rm -rf "$u"; mkdir -p "$u" "$2"
  (cd "$u" && jar xf "$1")
  for j in "$u"/classes.jar "$u"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

mkdir -p "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$R_DIR"
RES_ARGS=(-S "$BASEDIR/src/main/res" -S "$BASEDIR/build/res-overlay")
EXTRA=()
for a in "$AAR_DIR"/*.aar; do
  unpack "$a" "$CLASSES_DIR"
  d="${a%.aar}.d"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # every library gets its own R class (android.support.v7.appcompat.R, android.support.design.R, ...)
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && EXTRA+=("$p")
  fi
done
if [ -n "${AAR_TEST_DIR:-}" ] && [ -d "$AAR_TEST_DIR" ]; then
  for a in "$AAR_TEST_DIR"/*.aar; do [ -f "$a" ] && unpack "$a" "$TEST_CLASSES_DIR"; done
fi

EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$R_DIR" \
  -F "$RES_APK" \
  --extra-packages "$EXTRA_JOINED"
