#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR to <build>/aar/.
#  1. unpacks each AAR; its classes.jar and libs/*.jar go into <build>/classes (compile + test class path)
#  2. rewrites the aapt2-only bits of the AARs' res/ that Debian's aapt v1 (API-29 framework) rejects
#  3. aapt v1: R.java for the app package and every library package, and the resource APK <build>/resources.ap_
#  4. <build>/test-classes/com/android/tools/test_config.properties: Robolectric's binary-resource mode reads it
# usage: aapt.sh <basedir> <build dir> <app package>
set -e
B=$1 T=$2 PKG=$3
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES="" EXTRA=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax: <id name=""/> shorthand; format="" on android: attrs in declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # forward references to ids that are declared (@+id) further down a layout
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    RES="$RES -S $d/res"
  fi
  # an R class for each library package whose code uses resources (an empty R.txt: none)
  p=$(sed -n 's/.*[^A-Za-z]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && { [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; }; then EXTRA="$EXTRA:$p"; fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# API 34's foregroundServiceType="specialUse" is unknown to API 29: aapt gets a copy without the attribute
# (Robolectric reads the original text manifest)
sed 's/ android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
ASSETS=""
if [ -d "$B/src/main/assets" ]; then ASSETS="-A $B/src/main/assets"; fi
# the first -S (the app's) wins over the library overlays that follow it
aapt package -f -m --auto-add-overlay -I "$FW" -M "$T/AndroidManifest.xml" \
  -S "$B/src/main/res" $RES $ASSETS \
  -J "$T/generated-sources/r" --extra-packages "${EXTRA#:}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
