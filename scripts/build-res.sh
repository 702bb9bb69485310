#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of the AAR dependencies (copied to
# target/aar/main and target/aar/test by maven-dependency-plugin) on the class path, and builds
# R.java and target/resources.ap_ from src/main/res and the AARs' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
rm -rf "$out/aar-x" "$gen"
mkdir -p "$out/aar-x" "$gen" "$out/classes" "$out/test-classes"
overlays=()
packages=()
for aar in "$out"/aar/main/*.aar "$out"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$out/classes
  if [[ $aar == */test/* ]]; then
    [ -f "$out/aar/main/$name.aar" ] && continue
    dest=$out/test-classes
  fi
  dir=$out/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' >/dev/null 2>&1
  done
  if [[ $dest == "$out/classes" && -d $dir/res ]]; then
    # Debian's aapt takes <item type="id"> but not <id>, and its framework (API 29) has no lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d' {} +
    overlays+=(-S "$dir/res")
  fi
  [[ $dest == "$out/classes" ]] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
