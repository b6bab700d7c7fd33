#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aars/<scope>/,
# puts their classes into target/classes (test scope: target/test-classes), compiles the resources
# with aapt (R classes + resource APK) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD; T=$B/target; U=$T/aar; GEN=$T/generated-sources/aapt; M=$B/src/main/AndroidManifest.xml
mkdir -p "$U" "$GEN" "$T/aapt-ids/values" "$T/classes" "$T/test-classes/com/android/tools"

res=()
for f in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$f")"); d=$U/$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d.tmp"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for j in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    # packages whose R class the library's code reads
    { [ -f "$d.tmp/classes.jar" ] && unzip -p "$d.tmp/classes.jar" '*.class' 2>/dev/null \
      | grep -aoE '[a-z][A-Za-z0-9_]*(/[A-Za-z0-9_]+)*/R\$[a-z]+' | sed 's/\/R\$.*//; s/\//./g'; } \
      | sort -u > "$d.tmp/r-packages" || true
    # API-29 aapt: <id name/> in values, no format= on android: attrs in declare-styleable
    [ -d "$d.tmp/res" ] && find "$d.tmp/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    mv "$d.tmp" "$d"
  fi
  [ "$scope" != test ] && [ -d "$d/res" ] && res+=(-S "$d/res")
done

app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M" | head -n1)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$M" "$T/resources.ap_" "$app" > "$T/test-classes/com/android/tools/test_config.properties"

# R classes for the libraries: those their code reads, and any the app names in full
extra=$( { cat "$U"/*/r-packages
  grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\b' "$B/src/main/java" 2>/dev/null | sed 's/\.R$//' || true
  } | sort -u | grep -vx -e android -e "$app" | paste -sd: -)

# nothing to do when neither these packages nor a resource, AAR or this script changed
[ -f "$GEN/${app//.//}/R.java" ] && [ "$extra" = "$(cat "$T/aapt-extra" 2>/dev/null)" ] && [ -z "$(find \
  "$0" "$B/src/main" "$U" -newer "$T/resources.ap_" -not -path '*/java/*' 2>/dev/null | head -n1)" ] && exit 0

# aapt wants every @id declared before its first use: declare all the ids that XML names
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$B/src/main/res" "$U"/*/res 2>/dev/null \
    | sed 's/.*\///' | sort -u | sed 's/.*/<item type="id" name="&"\/>/' || true
  echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"

assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$M" -S "$B/src/main/res" "${res[@]}" -S "$T/aapt-ids" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" \
  --extra-packages "$extra" -F "$T/resources.ap_"
echo "$extra" > "$T/aapt-extra"
