#!/bin/bash
# Unpacks every AAR that Maven copied to target/aar (and target/aar-test): each to target/aar/NAME/,
# then its classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes).
set -e
target="$1"
unpack() {
    local dir="$1" out="$2"
    mkdir -p "$out"
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        local name; name=$(basename "$aar" .aar)
        rm -rf "$dir/$name"
        unzip -q -o "$aar" -d "$dir/$name"
        for jar in "$dir/$name"/classes.jar "$dir/$name"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 1 ]; fi
        done
    done
    return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"
