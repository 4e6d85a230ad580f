#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies (copied to target/aar by maven-dependency-plugin) and runs
# Debian's aapt over the app's resources and theirs: R classes go to target/generated-sources/r, the
# resource package that Robolectric loads to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/apklib"
res_args=(-S src/main/res)
packages=()
for lib in "$target"/aar/*; do
    name=$(basename "$lib")
    dir="$target/unpacked/${name%.*}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$lib" -d "$dir"
    case "$name" in
        *.aar)
            [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$target/classes" && rm -rf "$target/classes/META-INF"
            manifest="$dir/AndroidManifest.xml"
            ;;
        *.apklib)
            cp -r "$dir/src/." "$target/generated-sources/apklib/"
            manifest="$dir/AndroidManifest.xml"
            ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
