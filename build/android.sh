#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts the classes of the androidx AARs that
# maven-dependency-plugin copied (target/aar/main, target/aar/all) on the class path, then runs
# Debian's aapt over the manifest and the resources of the app and of every AAR. aapt makes
# target/resources.ap_ (read by Robolectric) and the libraries' R classes, which javac compiles.
# The app keeps its own hand-written R.java, whose ids res/values/public.xml pins.
# Usage: android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar/unpacked
gen=$target/generated-sources/r
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/assets"
rm -rf "$gen" && mkdir -p "$gen"

res_dirs=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    # Test-scope AARs' classes go to test-classes (the R classes aapt makes for them still land in
    # classes, with all the others).
    classes=$target/test-classes
    [ -e "$target/aar/main/$name.aar" ] && classes=$target/classes
    if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ -d "$dir/res" ]; then
            # aapt v1 can't read aapt2's <id name="x"/> shorthand, and framework-res lacks
            # android:lStar (API 31).
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# The app's R stays the hand-written one in src/main/java.
rm -f "$gen/net/ralvimex/code/R.java"
find "$gen" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$target/classes" @"$target/r-sources.txt"
