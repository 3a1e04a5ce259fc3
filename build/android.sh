#!/usr/bin/env bash
# Android build step that Maven runs before compiling (pom.xml, exec-maven-plugin):
# unpacks the AARs that Maven copied to target/aars and target/test-aars, puts their classes
# where javac and the tests find them, and has Debian's aapt compile src/main/res with the AARs'
# resources into target/resources.ap_, making R for the app and for every library package.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

unpack() { # aar file, folder for its classes
  local dir=$t/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-classes"; done

# aapt v1 refuses constraintlayout's redeclared android: attributes that carry a format
for values in "$t"/aar/constraintlayout-*/res/values/values.xml; do
  sed -i -E 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' "$values"
done

res=() packages=()
for dir in "$t"/aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$t/resources.ap_"

# Robolectric loads the app's resources and manifest from here
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.melredex.melredex
PROPS
