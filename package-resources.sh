#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, packages the app's and the AARs' resources with Debian's
# aapt into target/resources.ap_ for Robolectric, compiles the R classes of the libraries (the app keeps its
# committed R.java) and writes Robolectric's test_config.properties.
set -eu
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-unpacked" "$T/generated-r"
mkdir -p "$T/aar-unpacked" "$T/generated-r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
    if [ -d "$d/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
    fi
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/generated-r" \
    --custom-package "${pkgs[0]}"
# this aapt writes one flat R.java whatever --extra-packages says: one copy a library package
for p in "${pkgs[@]}"; do
    mkdir -p "$T/generated-r/$p"
    sed "s/^package .*;/package $p;/" "$T/generated-r/R.java" > "$T/generated-r/$p/R.java"
done
javac -nowarn -d "$T/classes" "$T"/generated-r/*/R.java
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.ferrautoprint
PROPS
