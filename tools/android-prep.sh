#!/bin/bash
# Runs in generate-sources (exec-maven-plugin): $1 = project dir, $2 = target dir.
# In: target/aar-files/*.aar (maven-dependency-plugin copy). Out: the AARs' classes in target/classes, one resource
# table target/aapt/resources.ap_ linked by Debian's aapt from src/main/res and every AAR's res/, every R class
# compiled into target/classes, and com/android/tools/test_config.properties, which Robolectric reads as it reads
# what the Android Gradle plugin writes for unit tests.
set -euo pipefail
BASE=$1
T=$2
FW=/usr/share/android-framework-res/framework-res.apk
CLS=$T/classes
AAR=$T/aar
R=$T/aapt
MANIFEST=$BASE/src/main/AndroidManifest.xml
mkdir -p "$CLS" "$AAR"

# 1. unzip each AAR once; classes.jar and libs/*.jar into target/classes, META-INF/services files concatenated
for f in "$T"/aar-files/*.aar; do
  d=$AAR/$(basename "$f" .aar)
  [ -f "$d/.stamp" ] && [ "$d/.stamp" -nt "$f" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$CLS" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/services/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    unzip -qq -o "$j" 'META-INF/services/*' -d "$d/svc" 2>/dev/null || true
  done
  # What Debian's aapt (v1, API 29) cannot read in res/ written for aapt2, rewritten without changing meaning:
  #  <id name="x"/> -> <item type="id" name="x"/>; format= on redeclared android: attrs dropped;
  #  "@id/x" -> "@+id/x" outside values (aapt1 cannot refer forward); android:lStar (API 31, androidx.core's
  #  ColorStateListItem) -> a local attr whose R.styleable field name is the same.
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$d/.stamp"
done
mkdir -p "$CLS/META-INF/services"
for s in $(ls "$AAR"/*/svc/META-INF/services/ 2>/dev/null | grep -v ':$' | sort -u); do
  cat "$AAR"/*/svc/META-INF/services/"$s" 2>/dev/null | grep -v '^\s*$' | sort -u > "$CLS/META-INF/services/$s"
done

# 2. one resource table and the R classes, unless nothing aapt reads changed
if [ -f "$R/resources.ap_" ] && [ -f "$CLS/ag/simplicity/lisa/R.class" ] && \
   [ -z "$(find "$BASE/src/main/res" "$MANIFEST" "$BASE/pom.xml" "$0" -newer "$R/resources.ap_" -print -quit)" ]; then
  echo "android-prep: resources up to date"
else
  S_ARGS=(-S "$BASE/src/main/res")
  PKGS=(ag.simplicity.lisa.opus)
  for d in "$AAR"/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S_ARGS+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
  rm -rf "$R"; mkdir -p "$R/gen"
  aapt package -f --auto-add-overlay --no-version-vectors -I "$FW" -M "$MANIFEST" "${S_ARGS[@]}" \
    --custom-package ag.simplicity.lisa --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
    -m -J "$R/gen" -F "$R/resources.ap_.tmp"
  find "$R/gen" -name R.java > "$R/rfiles.txt"
  javac -nowarn -encoding UTF-8 --release 17 -implicit:none -d "$CLS" @"$R/rfiles.txt"
  mv "$R/resources.ap_.tmp" "$R/resources.ap_"
  echo "android-prep: $(wc -l < "$R/rfiles.txt") R classes, resources.ap_ $(stat -c %s "$R/resources.ap_") bytes"
fi

# 3. what Robolectric reads from the class path to find the manifest and the resource table
mkdir -p "$CLS/com/android/tools"
cat > "$CLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$R/resources.ap_
android_custom_package=ag.simplicity.lisa
PROPS
