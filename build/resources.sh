#!/usr/bin/env bash
# Does for plain Maven what the Android Gradle plugin does: unpacks the AARs that
# copy-dependencies left in target/aars (their classes into target/classes), links the app's,
# Capacitor's and the AARs' resources into one resource apk with Debian's aapt, merges the
# assets, writes the R classes, and tells Robolectric where the apk is.
# Run by mvn in generate-sources, from the project root.
set -euo pipefail
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r

rm -rf "$T/aar" "$GEN" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$GEN" "$T/assets" "$T/test-classes/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt 1 knows neither the short id form nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # Every library whose classes read an R gets one; androidx.viewpager's R is committed source.
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then pkgs="$pkgs:$pkg"; fi
done

cp -r "$CAP"/assets/. "$T/assets/"
cp -r src/main/assets/. "$T/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/assets" -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$pkgs"

# The app's R is committed source, with ids that res/values/public.xml pins.
rm -f "$GEN/com/torvelio/app/R.java"
# Library code still reads the index of the dropped android:lStar: give it the lStar one.
find "$GEN" -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n    \1_android_lStar = \2;/' {} +

printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
