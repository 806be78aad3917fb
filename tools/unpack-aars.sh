#!/usr/bin/env bash
# Run by Maven in generate-sources: Maven puts no AAR on a class path, so each AAR that
# dependency:copy-dependencies put in target/aars is unzipped here. Its classes go to
# target/classes (on the compile and test class paths), its res/ goes to one aapt run that
# makes R for the app and for every AAR package, and target/resources.ap_
# for Robolectric.
set -euo pipefail
t=target
aars=$t/aars
ex=$t/aar-res
gen=$t/generated-sources/r
rm -rf "$ex" "$gen"
mkdir -p "$ex" "$gen" "$t/classes"
res_args=()
pkgs=
for a in "$aars"/*.aar; do
  d=$ex/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 wants ids declared as items
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    pkgs="${pkgs:+$pkgs:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
# A version change would otherwise leave two copies of one AAR here
rm -rf "$aars"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$t/resources.ap_" --extra-packages "$pkgs"
