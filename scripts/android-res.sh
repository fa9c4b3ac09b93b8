#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR dependencies that
# copy-dependencies left in target/aar-files (main) and target/aar-test-files (test only),
# puts their classes on the class path (target/classes, target/test-classes), and runs
# Debian's aapt over the app's and the libraries' resources to make R and target/resources.ap_.
set -euo pipefail
base="$1"
target="$base/target"
gen="$target/generated-sources/r"
work="$target/aar-unpacked"
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
res_args=()
pkgs=()

unpack() {
    local dir="$1" dest="$2" aar name d jar pkg p
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        d="$work/$name"
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
            while read -r p; do
                [ -n "$p" ] && pkgs+=("$p")
            done < <(unzip -Z1 "$jar" | grep -E '(^|/)R\.class$' | sed 's#/R\.class$##; s#/#.#g' || true)
        done
        if [ "$dest" = "$target/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
            res_args+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            [ -n "$pkg" ] && pkgs+=("$pkg")
        fi
    done
}

unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"

extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.syneRio\.core$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"
