#!/usr/bin/env bash
# Run by exec-maven-plugin at generate-sources, right after maven-dependency-plugin copied every
# AAR of the dependency graph to target/aars/<scope>/<groupId>.<artifactId>-<version>.aar.
#  1. unzip each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-scope AARs into target/test-classes), which are on every class path Maven builds;
#  2. Debian's aapt (v1): R.java for the app and every library package -> target/generated-sources/r,
#     and the compiled resources (resources.ap_) that Robolectric loads;
#  3. com/android/tools/test_config.properties on the test class path, telling Robolectric where
#     the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP_PACKAGE=com.socks.proxycometconnector
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res

rm -rf "$T/aar" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android/lstar/res/values"

res=(-S src/main/res)   # the app's own resources first: leftmost wins
pkgs=()
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [ "$scope" = test ]; then out="$T/test-classes"; else out="$T/classes"; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
    fi
  done
  has_res=""
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f)" ]; then has_res=1; res+=(-S "$d/res"); fi
  # an R class is needed for every library whose code may refer to one: own resources or a non-empty R.txt
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# aapt v1 does not know aapt2's short form <id name="x"/>
grep -rlZ '<id ' "$T"/aar/*/res 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

# Debian's framework-res.apk is API 29; androidx.core declares a styleable with android:lStar (API 31).
# A tiny extra include package named "android" supplies that one attribute with its real id.
echo '<manifest package="android"/>' > "$T/android/lstar/AndroidManifest.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' \
  > "$T/android/lstar/res/values/values.xml"
aapt package -f -x -M "$T/android/lstar/AndroidManifest.xml" -S "$T/android/lstar/res" -F "$T/android/lstar.apk"

# The same API-29 framework does not know foregroundServiceType="specialUse" (API 34): aapt reads a copy
# of the manifest without it; Robolectric and the real build read src/main/AndroidManifest.xml as it is.
mkdir -p "$T/android/manifest"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/android/manifest/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$T/android/manifest/AndroidManifest.xml" "${res[@]}" \
  -I "$FRAMEWORK" -I "$T/android/lstar.apk" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(ls "$T"/aars/*/*.aar | wc -l) AARs, R classes for $(echo "$extra" | tr : '\n' | wc -l) library packages + $APP_PACKAGE"
