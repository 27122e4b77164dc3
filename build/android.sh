#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. Unpacks the AARs that Maven copied into
# target/aar (their classes into target/classes, so compile and tests see them), links the app's
# resources with theirs through aapt2 (the libraries' R classes come out of it, the app's R.java is
# the one in src/main), and writes the test_config.properties through which Robolectric finds the
# manifest and the linked resources. Debian's aapt2 predates the manifest's <queries>, so its manifest
# checks only warn.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
res=$target/aapt gen=$target/generated-sources/aapt
rm -rf "$res" "$gen"
mkdir -p "$res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
libraries=() packages=()
for file in "$target"/aar/*.aar; do
  name=$(basename "$file" .aar) dir=$target/aar/$(basename "$file" .aar)
  rm -rf "$dir" && unzip -q -o "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$res/$name.zip"
    libraries+=("$res/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir "$root/src/main/res" -o "$res/app.zip"
aapt2 link -o "$target/taskping.apk" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  --warn-manifest-validation --auto-add-overlay "${libraries[@]}" -R "$res/app.zip" \
  --java "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$gen/uk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/taskping.apk
android_custom_package=uk.co.fenrorio.taskping
PROPERTIES
