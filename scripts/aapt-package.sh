#!/bin/bash
# Compiles src/main/res with every AAR's res/ (aar-deps/target/aar-res) into target/resources.ap_ and
# writes the R classes of the libraries to target/generated-sources/aapt. The R classes committed under
# src/main/java (their ids pinned in res/values/public.xml) are compiled instead of aapt's copies.
set -e
base=$1
target=$base/target
aars=$base/aar-deps/target/aar-res
work=$target/aapt-res
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen"
args=(); pkgs=(); assets=()
for d in "$aars"/*/; do
  name=$(basename "$d")
  pkg=$(cat "$d/package")
  [ "$pkg" != androidx.fragment ] && pkgs+=("$pkg")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$work/$name"
  # aapt (API 29) reads neither <id name=".."/> nor attributes newer than its framework.
  find "$work/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar"/d' {} +
  args+=(-S "$work/$name")
done
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# One copy of each R class: the committed ones stay.
for r in $(cd "$base/src/main/java" && find . -name R.java); do rm -f "$gen/$r"; done
