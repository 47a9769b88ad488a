#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir, after
# maven-dependency-plugin copied every AAR of the dependency tree to target/aar/.
# Needs: a JDK (jar) and Debian's aapt + android-framework-res packages.
set -eu
T=$PWD/target W=$PWD/target/aar-x
rm -rf "$W"; mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=""
for aar in "$T"/aar/*.aar; do
  d=$W/$(basename "$aar" .aar); mkdir -p "$d/classes"
  (cd "$d" && jar xf "$aar" classes.jar libs res)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || (cd "$d/classes" && jar xf "$j"); done
  rm -f "$d/classes/META-INF/MANIFEST.MF"
  [ ! -d "$d/res" ] || res="$res -S $d/res"
done
rm -f "$T"/aar/*.aar  # next build re-copies exactly the current AAR set (no stale versions)
# AAR code -> target/classes, which is on both the compile and the test class path
cp -R "$W"/*/classes/. "$T/classes/"
# R classes the library code refers to (library R fields are not final, so each R must exist)
pkgs=$(grep -rhoaE '(android|androidx|com)/[a-z0-9_/]+/R\$[a-z]+' "$W" | sed 's,/R\$.*,,' | sort -u | tr / . | paste -sd: -)
# one aapt run: R.java (constant ids) for the app and $pkgs + the resource apk Robolectric loads
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Robolectric's build-system API file (android_resource_apk is the key it really needs)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
echo "aapt.sh: R for com.quaratia.film.fuji.camera:$pkgs"
