#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the library AARs that Maven copied into
# target/aars, runs aapt for R and the resource APK, and writes Robolectric's test_config.properties.
set -euo pipefail
app_package=$1
top=$(pwd)
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

# $1: folder of AARs, $2: class output folder; prints each AAR's res folder and package
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars/main" "$target/classes" > "$target/aar-res.txt"
unpack "$target/aars/test" "$target/test-classes" > /dev/null

res_args=(-S "$top/src/main/res")
packages=()
while read -r res package; do
    res_args+=(-S "$res")
    packages+=("$package")
done < "$target/aar-res.txt"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$top/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
