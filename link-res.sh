#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes in
# target/classes, links the app's and their resources with Debian's aapt into target/res.apk,
# compiles the AARs' own R classes and writes Robolectric's test config.
set -eo pipefail
cd target
rm -rf r && mkdir -p classes r test-classes/com/android/tools
res=() pkgs=()
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk -J r --custom-package R
# This aapt writes every package's R to r/R.java, so each AAR package gets a copy of that one.
for p in "${pkgs[@]}"; do
  mkdir -p "r/${p//.//}" && sed "s/^package R;/package $p;/" r/R.java > "r/${p//.//}/R.java"
done
javac -nowarn -d classes $(find r -mindepth 2 -name '*.java')
cat > test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_resource_apk=$PWD/res.apk
android_custom_package=com.lanledor.wall
EOT
