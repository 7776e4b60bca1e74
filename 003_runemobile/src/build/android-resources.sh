#!/bin/bash
# Android resources without the Android SDK: Debian's aapt2 links the app's res/ with every AAR's
# res/ into one resource table for Robolectric (target/android/resources.ap_) and writes the R
# classes of the library packages, whose code reads its R fields at run time. The app's own R is
# the checked-in R.java: its ids are pinned by res/values/public.xml, and the generated copy is
# dropped. aapt2 links against Debian's framework-res.apk (API 29): the manifest it reads leaves out
# what API 29 cannot express (the special-use service type and its property); Robolectric reads
# the full manifest.
# usage: android-resources.sh <module dir> <target dir>
set -euo pipefail
MOD=$1 T=$2
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt2 >/dev/null && [ -f "$FW" ] || {
  echo "needs Debian's aapt2 and framework-res.apk: apt-get install aapt android-framework-res" >&2; exit 1; }
OUT=$T/android GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT/flat" "$GEN"
pkgs=() links=()
for dir in "$T"/aar-res/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # android:lStar (API 31) is the one newer attribute these AARs declare
  grep -rl 'name="android:lStar"' "$dir/res" | xargs -r sed -i '/<attr name="android:lStar"\/>/d' || true
  aapt2 compile --dir "$dir/res" -o "$OUT/flat/$(basename "$dir").flata"
  links+=(-R "$OUT/flat/$(basename "$dir").flata")
done
aapt2 compile --dir "$MOD/src/main/res" -o "$OUT/flat/app.flata"
sed -e 's/ android:foregroundServiceType="specialUse"//' -e '/<property /,/\/>/d' \
  "$MOD/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
aapt2 link -o "$OUT/resources.ap_" -I "$FW" --manifest "$OUT/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$OUT/flat/app.flata" -A "$MOD/src/main/assets" --java "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$OUT/AndroidManifest.xml" | head -1)
rm -r "$GEN/${app//.//}"; find "$GEN" -type d -empty -delete
echo "android-resources: ${#pkgs[@]} AARs, R classes for $(find "$GEN" -name R.java | wc -l) library packages"
