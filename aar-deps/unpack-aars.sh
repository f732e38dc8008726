#!/bin/bash
# Unzips target/deps: the classes (and libs/*.jar) of each AAR and each jar into target/classes,
# keeping META-INF/*.kotlin_module; each AAR's res/, assets/ and manifest package into target/aar-res/<name>.
set -e
target=$1
classes=$target/classes
res=$target/aar-res
stamp=$target/unpacked.stamp
[ -f "$stamp" ] && [ "$(ls -l "$target/deps")" = "$(cat "$stamp")" ] && exit 0
rm -rf "$classes" "$res"; mkdir -p "$classes" "$res"
tmp=$(mktemp -d)
unjar() { unzip -qq -o "$1" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true; }
for f in "$target"/deps/*; do
  name=$(basename "$f"); name=${name%.*}
  case "$f" in
    *.aar)
      rm -rf "$tmp"/*; unzip -qq -o "$f" -d "$tmp"
      [ -f "$tmp/classes.jar" ] && unjar "$tmp/classes.jar"
      for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unjar "$j"; done
      mkdir -p "$res/$name"
      [ -d "$tmp/res" ] && cp -r "$tmp/res" "$res/$name/res"
      [ -d "$tmp/assets" ] && cp -r "$tmp/assets" "$res/$name/assets"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 > "$res/$name/package" ;;
    *.jar) unjar "$f" ;;
  esac
done
rm -rf "$tmp"
ls -l "$target/deps" > "$stamp"
