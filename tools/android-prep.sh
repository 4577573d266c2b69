#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes to target/classes, test-only ones to target/test-classes)
# and runs aapt: R.java for the app's packages and the libraries, and target/resources.ap_.
set -euo pipefail
BASE=${1:?basedir}; TARGET=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# the packages whose R the app's code imports; all share the manifest package's ids
APP_R_PACKAGES="com.doc88reader:com.bravizo.lib:com.bravizo.doc88lib:com.bravizo.pdfscan"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }

# $1 = dir with *.aar, $2 = unpack dir, $3 = classes output dir
explode() {
  rm -rf "$2"; mkdir -p "$2" "$3"
  local f n j
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar)
    unzip -q -o "$f" -d "$2/$n"
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$3"
    done
  done
  return 0
}
explode "$TARGET/aar-files" "$TARGET/aar" "$TARGET/classes"
explode "$TARGET/aar-test-files" "$TARGET/aar-test" "$TARGET/test-classes"

args=(-S "$BASE/src/main/res")
pkgs=("$APP_R_PACKAGES")
for d in "$TARGET"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

GEN="$TARGET/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
