#!/usr/bin/env bash
# Part of the Maven build (generate-sources): Maven puts no AAR on a class path, so each AAR that
# copy-dependencies left in target/aars is unpacked here, its classes into target/classes (the
# test-only ones into target/test-classes), and Debian's aapt links the app's resources with
# Capacitor's, the plugin's and every AAR's into target/resources.ap_, writing each library's R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor
rm -rf "$T/aar" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

res=(-S src/main/res -S "$CAP/android/capacitor/src/main/res" -S "$CAP/local-notifications/android/src/main/res")
pkgs=(com.getcapacitor.android com.capacitorjs.plugins.localnotifications)

# $1: the AAR; $2: where its classes go
unpack() {
  local dir="$T/aar/$(basename "$1" .aar)" jar
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done
for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  dir="$T/aar/$(basename "$aar" .aar)"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt v1 reads neither the short form of an id, API 31's attributes nor android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  case "$aar" in *core-splashscreen-*) rm -rf "$dir/res/values-v31" ;; esac
  res+=(-S "$dir/res")
done

cp -r src/main/assets/. "$T/assets/"
cp "$CAP/android/capacitor/src/main/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# The app keeps its own R.java.
rm -f "$T/generated-sources/r/com/ixlevia/app/R.java"
# ColorStateListInflaterCompat reads android:lStar's index: the same slot as lStar's.
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$T/generated-sources/r/androidx/core/R.java"

# Where Robolectric finds the manifest and the linked resources.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixlevia.app
EOF
