#!/bin/bash
# Makes R.java for the app and for every AAR with resources, and target/resources.ap_, with aapt.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
args=(-S "$base/src/main/res")
packages=()
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# The app's resources are also R of com.yuyh.library.imgsel, whose R the code names (its replacement is in stubs/).
packages+=(com.yuyh.library.imgsel)
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
