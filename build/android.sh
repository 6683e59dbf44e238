#!/usr/bin/env bash
# Unpacks the support-library AARs, merges their classes into one jar for the class path,
# and runs Debian's aapt over the app's and the AARs' res: R.java and the .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/aars
rm -rf "$A/x" "$A/merged" && mkdir -p "$A/x" "$A/merged" "$T/generated-sources/r" "$T/assets"
RES=() PKGS=()
for aar in "$A"/*.aar; do
  n=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$A/x/$n"
  for j in "$A/x/$n/classes.jar" "$A/x/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$A/merged"
  done
  if [ -d "$A/x/$n/res" ] && [ -n "$(ls -A "$A/x/$n/res")" ]; then
    RES+=(-S "$A/x/$n/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/x/$n/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$A/merged/META-INF"
(cd "$A/merged" && jar cf ../support-classes.jar .)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
bash build/fonts.sh
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$EXTRA"
