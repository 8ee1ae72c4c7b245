#!/usr/bin/env bash
# Android side of the build, run by Maven in generate-sources (see pom.xml):
#  1. unpacks the support-library AARs Maven copied to target/aars; their classes go on the
#     class path (target/classes; androidx test AARs to target/test-classes);
#  2. runs Debian's aapt over src/main/res and the AARs' res/, making the R classes, the
#     resource apk and the assets Robolectric reads (target/test-classes/.../test_config.properties);
#  3. builds the native stand-ins in stubs/native into target/native.
set -euo pipefail
T=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
B=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/merged-assets" "$T/native"

res_args=(-S "$B/src/main/res")
pkgs=(com.ixvirio.hotspot.core)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
  fi
  case "$name" in
    androidx.test*) out="$T/test-classes" ;;
    *) out="$T/classes" ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done

if [ -d "$B/src/main/assets" ]; then cp -r "$B/src/main/assets/." "$T/merged-assets/"; fi
jq=$(ls "$T"/webjars/jquery-*.jar 2>/dev/null | head -1 || true)
if [ -n "$jq" ]; then
  mkdir -p "$T/merged-assets/scripts"
  unzip -p "$jq" 'META-INF/resources/webjars/jquery/*/jquery.min.js' > "$T/merged-assets/scripts/jquery-2.1.3.min.js"
fi

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -A "$T/merged-assets" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.norvalix.spotla
PROPS

JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$B"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib=$(basename "$c" .c)
  flags=()
  if [ "$lib" = xml2 ]; then flags=($(pkg-config --cflags --libs libxml-2.0 2>/dev/null || echo -I/usr/include/libxml2 -lxml2)); fi
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$c" -o "$T/native/lib$lib.so" "${flags[@]}"
done
