#!/usr/bin/env bash
# What the Android Gradle plugin does between the AARs and javac, for Maven: each AAR's classes
# onto the class path, aapt over the app's, Capacitor's and the AARs' resources (resource APK and
# the libraries' R classes), and the merged assets. pom.xml runs it once the AARs are copied into
# target/aars.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in target/aars/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d target/classes
    [ -d "$aar/res" ] || continue
    # aapt 1 reads no <id name="x"/> in values and knows no android:lStar (API 31).
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
    res+=(-S "$aar/res")
    packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
mkdir -p target/generated-sources/aapt target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/aapt \
    -F target/resources.ap_ --custom-package com.getcapacitor.android --extra-packages "$packages"
cp -r "$cap/assets/." target/assets/
