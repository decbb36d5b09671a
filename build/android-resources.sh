#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts (called by the antrun plugin from the project
# root): unpacks the AARs that copy-dependencies left under target/aar/, puts their classes on the
# class path, runs aapt over the app's res/ and the AARs' res/ (R for the app and every AAR package)
# and writes Robolectric's test_config.properties.
set -euo pipefail
framework_res="$1"
base="$(pwd)"
target="$base/target"
exploded="$target/aar/exploded"
mkdir -p "$exploded" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
unpack() { # $1 aar, $2 folder its classes go to
  local name dir
  name="$(basename "$1" .aar)"
  dir="$exploded/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
  done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aar/main/*/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=gov.welnonex.pdac
EOF
