#!/bin/bash
# Takes classes.jar, res/ and the manifest out of each AAR that Maven copied to target/aar, and unpacks the classes
# into target/classes, where the compilers and the tests find them (compilers read jars, not AARs), then runs
# Debian's aapt over the app's resources and the AARs':
# R.java for the app and for the libraries that read their own R, the resource package Robolectric loads,
# and the test_config.properties that tells Robolectric where it is.
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/generated-sources/r $T/classes/com/android/tools
libs=(); pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    # aapt 1 reads ids declared as <item type="id">, not aapt 2's <id> tag, and Debian's framework lacks android:lStar
    if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +; fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    libs+=(-S "$d/res"); pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# Robolectric's own AARs (androidx.test) go to the test classes
for aar in $T/aar-test/*.aar; do
  unzip -p "$aar" classes.jar > $T/aar-test/classes.jar && unzip -qo $T/aar-test/classes.jar -d $T/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ 2>&1 | { grep -v '^nothing matches overlay' || true; }
test ${PIPESTATUS[0]} -eq 0
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=app.zaltedor.android
P
