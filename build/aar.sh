#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes into target/classes, and has Debian's aapt make the R classes
# (the app's and each library's) and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
t=$PWD/target
rm -rf "$t/aar" "$t/r-staging" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/r-staging" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; fi
  done
  case $(basename "$aar") in androidx.test.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/r-staging" -F "$t/resources.ap_"
# Only the R classes: aapt also writes a Manifest.java, which src/main/java already holds.
(cd "$t/r-staging" && find . -name R.java -exec cp --parents {} "$t/generated-sources/r" \;)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.zentetro.android
PROPS
