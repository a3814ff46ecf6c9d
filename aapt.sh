#!/bin/bash
# Unpacks the AARs that Maven copied into target/, puts their classes on the class paths, and makes R
# (for the app and each library package) and the binary resources Robolectric reads, with Debian's aapt.
set -e
t=$1
cd "$(dirname "$0")"
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$t"/aars/*.aar; do
    d="${a%.aar}"
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for a in "$t"/test-aars/*.aar; do
    unzip -qo "$a" classes.jar -d "$t/test-aars/x"
    unzip -qo "$t/test-aars/x/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=torlevio.com.ntpc02.Whee
PROPS
