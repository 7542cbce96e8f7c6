#!/usr/bin/env bash
# Run by Maven in the initialize phase. Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin fetched: their classes go where kotlinc, kapt, javac and surefire see them, and
# their resources go with the app's through aapt, which writes the library R classes and the resource
# APK that Robolectric loads (target/resources.ap_). The app's own R.java is committed with fixed ids.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for aar in $t/aars/$kind/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      # aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s# android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/com/ralremex/tripper/R.java
