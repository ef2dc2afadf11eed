#!/usr/bin/env bash
# Called by the pom in generate-sources, after the AARs are copied to target/aar/{main,test}.
# Puts each AAR's classes on the class path (main into target/classes, test into
# target/test-classes), has aapt make R for the app and for each AAR package with resources, and
# writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt > /dev/null && [ -f $framework ] \
  || { echo "aapt and android-framework-res are needed: see README.md" >&2; exit 1; }

res_args=(-S "$root/src/main/res")
packages=()
for kind in main test; do
  classes=$target/classes
  [ $kind = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  while IFS= read -r aar; do
    dir=$target/aar-unpacked/$kind/${aar#$target/aar/$kind/}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$target/aar/$kind" -name '*.aar' 2> /dev/null | sort)
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" -I $framework \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.calririx.numbertrainer
CONFIG
