#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom at generate-sources:
# unpacks the AARs that Maven copied into target/aars (their classes into the output folders),
# compiles the app's, Capacitor's and the AARs' resources with Debian's aapt into R classes and a
# resource package, and writes the test configuration that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
out=target/android
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" target/generated-sources/r
mkdir -p "$out/libs" "$out/assets" "$out/lstar/res/values" target/generated-sources/r target/classes \
    target/test-classes/com/android/tools

unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        lib="$out/libs/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$lib"
        if [ -f "$lib/classes.jar" ]; then unzip -qo "$lib/classes.jar" -d "$2"; fi
    done
}
unpack target/aars/main target/classes
unpack target/aars/test target/test-classes

# aapt v1 predates <id name=".."/> in values files.
find "$out/libs" -path '*/res/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +

# AndroidX core uses android:lStar (API 31), which the Debian framework package predates: a small
# package "android" (-x keeps aapt's framework id 0x01) declares it at its real id. Its public ids
# run without gaps up to lStar. aapt then warns, once a lookup, that the Debian table ends before it.
{
    echo '<resources>'
    for i in $(seq 0 1606); do printf '<attr name="unused%d" format="integer"/><public type="attr" name="unused%d" id="0x%08x"/>\n' $i $i $((0x01010000 + i)); done
    echo '<attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>'
    echo '</resources>'
} > "$out/lstar/res/values/public.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -I "$framework" -F "$out/lstar.apk" \
    2> >(grep -v 'entry count inconsistent' >&2)

cp -r "$cap/assets/." "$out/assets/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$out/assets/"; fi

# Every library whose resources are merged gets its R class, but for androidx.viewpager, whose R
# is kept in the sources, and the app's own, which is kept in the sources too.
resources=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in "$out"/libs/*/; do
    [ -d "$lib/res" ] || continue
    resources+=(-S "$lib/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = androidx.viewpager ] || packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$framework" -I "$out/lstar.apk" \
    "${resources[@]}" -A "$out/assets" \
    -J target/generated-sources/r --extra-packages "$packages" -F "$out/app.ap_" \
    2> >(grep -Ev 'is beyond type entryCount|entry count inconsistent' >&2)
rm -f target/generated-sources/r/com/pelvilix/app/R.java

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$out/app.ap_
android_custom_package=com.pelvilix.app
PROPS
