#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aar, target/aar-test) and links the app's and every
# AAR's res with aapt into target/resources.ap_, writing the libraries' R.java to generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target X=target/aar-x R=target/generated-sources/r
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes" "$T/test-classes"
res=(); pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ $aar == */aar-test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [[ $aar == */aar-test/* ]] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$R" -F "$T/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm -f "$T"/classes/META-INF/MANIFEST.MF "$T"/test-classes/META-INF/MANIFEST.MF
# The app's own R is src/main/java/gold/telegram/themes/R.java; src also has lifecycle.extensions' R.
rm -f "$R/gold/telegram/themes/R.java" "$R/androidx/lifecycle/extensions/R.java"
