#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that Maven copied to
# target/aar and their classes into target/classes (on the compile and test class paths), runs
# Debian's aapt to make the R sources and the resource apk, and writes Robolectric's
# test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
# Libraries whose resources the app or their own code reads (each gets its R).
res_libs="com.android.support.appcompat-v7 com.android.support.design com.android.support.support-compat
 com.android.support.cardview-v7 com.android.support.coordinatorlayout com.android.support.recyclerview-v7
 com.android.support.transition com.google.android.gms.play-services-base com.google.android.gms.play-services-basement"

classes=$target/classes
stamp=$aars/.unpacked
if [ ! -f "$stamp" ] || [ -n "$(find "$aars" -name '*.aar' -newer "$stamp")" ]; then
    mkdir -p "$classes"
    for aar in "$aars"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    done
    touch "$stamp"
fi

res_args=(-S "$base/src/main/res")
packages=()
for lib in $res_libs; do
    dir=$(ls -d "$aars/$lib"-[0-9]* | grep -v '\.aar$' | head -n 1)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.gardenix.timeit
CONFIG
