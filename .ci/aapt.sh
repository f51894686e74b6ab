#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar/{main,test}.
# Unpacks their classes (with META-INF) into target/classes or target/test-classes, compiles
# src/main/res with the AARs' res by Debian's aapt into target/resources.ap_ plus the libraries'
# R classes (target/generated-sources/aapt), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
T=$PWD/target R=$PWD/target/generated-sources/aapt
rm -rf "$T/aar/x" "$R" && mkdir -p "$T/aar/x" "$R" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt v1 refuses <id name=".."/> and the framework attribute android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g; /<attr name="android:lStar"/d; s# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  -F "$T/resources.ap_" -J "$R" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm -rf "$R/com/zalvelor/plus" # the app's R is src/main/java/com/zalvelor/app/R.java (ids fixed by res/values/public.xml)
# the packaged ids must be those R.java gives
dump=$(aapt dump resources "$T/resources.ap_")
sed -n 's/.*type="\([a-z]*\)" name="\([a-z0-9_]*\)" id="\(0x[0-9a-f]*\)".*/\1 \2 \3/p' src/main/res/values/public.xml |
  while read -r type name id; do
    grep -q "resource $id com.zalvelor.plus:$type/$name:" <<<"$dump" && grep -q "int $name = $((id));" src/main/java/com/zalvelor/app/R.java ||
      { echo "aapt.sh: $type/$name is not $id in both resources.ap_ and R.java" >&2; exit 1; }
  done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalvelor.app
EOF
