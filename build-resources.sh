#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries, generates R with Debian's aapt
# and writes Robolectric's test_config.properties. Usage: build-resources.sh [build directory]
set -euo pipefail
cd "$(dirname "$0")"
out=$(mkdir -p "${1:-target}" && realpath "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/unpacked" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$out/classes" && jar xf "$dir/classes.jar")
    rm -rf "$out/classes/META-INF"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_resources=$(realpath src/main/res)
android_merged_assets=$(realpath src/main)/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.dradavex.simplesalon
PROPS
