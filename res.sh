#!/usr/bin/env bash
# Maven runs this at generate-sources, with the path of Debian's framework-res.apk. It unpacks the
# AARs that Maven copied to target/aars (main ones onto target/classes, test ones onto
# target/test-classes) and links the app's resources with theirs in one aapt run: R.java for the app
# and every AAR package, and the resources apk that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/target
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/main/*.aar "$out"/aars/test/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    case $aar in */test/*) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
    rm -rf "$dir"
    mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
    -J "$out/generated-sources/r" -F "$out/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.syberen.calc
PROPERTIES
