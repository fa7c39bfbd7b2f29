#!/usr/bin/env bash
# Build step (Maven generate-sources): what the Android Gradle plugin would do for a JVM build.
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, runs
# Debian's aapt over the app's res and the libraries' res into target/resources.ap_, compiles the
# libraries' R classes, and writes the config that tells Robolectric where the resources are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r-gen"
mkdir -p "$T/aar-x" "$T/r-gen" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt2-only forms that the old aapt does not read.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
       s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_dirs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -J "$T/r-gen" --extra-packages "$extra" -F "$T/resources.ap_"

# The app's own R is the committed R.java (res/values/public.xml keeps its ids); aapt's copy is dropped.
rm -f "$T/r-gen/com/dortelio/imos_poc/R.java"
find "$T/r-gen" -name R.java > "$T/r-gen/files.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-gen/files.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dortelio.imos_poc
EOF
