#!/usr/bin/env bash
# Called by Maven in generate-sources. Unpacks the androidx AARs that Maven copied to target/aars,
# puts their classes on the class path, and makes R.java and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  classes="$T/classes"
  # androidx.test AARs belong to Robolectric, not to the app
  case "$dir" in *monitor-*|*espresso-*) classes="$T/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects the short <id name="x"/> form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
# Robolectric tells an asset folder's subfolders only by the APK's folder entries, which aapt leaves out
rm -rf "$T/asset-dirs" && mkdir -p "$T/asset-dirs" && (cd src/main && find assets -type d -exec mkdir -p "../../$T/asset-dirs/{}" \;)
jar -u -0 -M -f "$T/resources.ap_" -C "$T/asset-dirs" assets
