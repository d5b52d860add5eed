#!/usr/bin/env bash
# Build step for the Android parts that Maven can't do (run by the pom in generate-sources):
# the AARs' classes go on the class path, and Debian's aapt makes R and the resource package.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-res"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    # Robolectric's own AARs are test-only; the rest are part of the app.
    case "$name" in androidx.test*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    unzip -p "$aar" classes.jar > "$target/aar-res/$name.jar"
    unzip -qo "$target/aar-res/$name.jar" -d "$out"
    if [ -n "$(unzip -Z1 "$aar" | grep '^res/.*[^/]$' || true)" ]; then
        rm -rf "$target/aar-res/$name"
        unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
        res_dirs+=(-S "$target/aar-res/$name/res")
    fi
    if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=org.strongswan.android
PROPS
