#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes into
# target/classes, runs Debian's aapt over the manifest, src/main/res, the AARs' res and the assets
# (R classes into target/generated-sources/r, resources into target/resources.ap_), and writes the
# file that tells Robolectric where they are. Argument: aapt's framework-res.apk.
set -eu
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(-S src/main/res)
packages=com.galdemex.kkid
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$1" -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mellero.apps.papotownspaceship
PROPS
