#!/bin/bash
# Stand-in DMS backend / update channel: builds the APK fixtures, signing keys, TLS keystore, truststore and hosts file under <out>.
# Usage: stubs/server/prepare.sh [out-dir]   (default: target/stubs of the project)
# Needs: aapt, /usr/share/android-framework-res/framework-res.apk, apksigner (Debian packages), keytool (JDK 17).
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=${1:-$base/target/stubs}
framework=/usr/share/android-framework-res/framework-res.apk
pass=stubpass
rm -rf "$out"; mkdir -p "$out/apks" "$out/keys" "$out/work"

# Two signing keys: "release" signs the catalogue and the self-update, "other" signs the wrong-signer APK.
for alias in release other; do
  keytool -genkeypair -keystore "$out/keys/signing.p12" -storetype PKCS12 -storepass $pass -keypass $pass \
    -alias $alias -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Stub $alias, O=Stub" >/dev/null 2>&1
  keytool -exportcert -keystore "$out/keys/signing.p12" -storepass $pass -alias $alias -file "$out/keys/$alias.cer" >/dev/null 2>&1
done

# apk <file> <package> <versionCode> <versionName> <key alias> <label>
apk() {
  local file=$1 pkg=$2 code=$3 name=$4 alias=$5 label=$6 dir=$out/work/${1%.apk}
  mkdir -p "$dir/assets"
  cat > "$dir/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
    android:versionCode="$code" android:versionName="$name">
  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="29"/>
  <application android:label="$label" android:hasCode="false">
    <activity android:name="$pkg.MainActivity" android:exported="true">
      <intent-filter>
        <action android:name="android.intent.action.MAIN"/>
        <category android:name="android.intent.category.LAUNCHER"/>
      </intent-filter>
    </activity>
  </application>
</manifest>
XML
  # A stored (uncompressed) payload so downloads take more than one read.
  head -c 196608 /dev/urandom > "$dir/assets/payload.bin"
  aapt package -f -0 bin -M "$dir/AndroidManifest.xml" -A "$dir/assets" -I "$framework" -F "$dir/unsigned.apk"
  # APK Signature Scheme v2 (with v1): Robolectric's framework parser reads v2 in Java, but not v1 (StrictJarFile).
  apksigner sign --ks "$out/keys/signing.p12" --ks-pass pass:$pass --ks-key-alias $alias --key-pass pass:$pass \
    --min-sdk-version 21 --v1-signing-enabled true --v2-signing-enabled true --v3-signing-enabled false --v4-signing-enabled false \
    --out "$out/apks/$file" "$dir/unsigned.apk"
}
apk printer-1.apk com.selvero.demo.printer 1 1.0 release "Printer Helper"
apk printer-2.apk com.selvero.demo.printer 2 1.1 release "Printer Helper"
apk printer-2-other-signer.apk com.selvero.demo.printer 2 1.1 other "Printer Helper"
apk menu-3.apk com.selvero.demo.menu 3 3.0 release "Menu Board"
apk kiosk-5.apk com.selvero.demo.kiosk 5 2.0 release "Kiosk Launcher"
apk manager-3.apk com.selvero.xyxpos.manager 3 1.0.2 release "App Manager"
rm -rf "$out/work"

# TLS: a self-signed certificate for the fixed hostnames, and a truststore holding it.
hosts="dms.vendor.example uat-dms.vendor.example oss.updates.example oss.pos-vendor.example"
san="dns:localhost,ip:127.0.0.1"; for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -keystore "$out/keys/tls.p12" -storetype PKCS12 -storepass $pass -keypass $pass \
  -alias tls -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=dms.vendor.example, O=Stub" -ext "san=$san" >/dev/null 2>&1
keytool -exportcert -rfc -keystore "$out/keys/tls.p12" -storepass $pass -alias tls -file "$out/keys/tls.pem" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$out/keys/truststore.p12" -storetype PKCS12 -storepass $pass \
  -alias stub-tls -file "$out/keys/tls.pem" >/dev/null 2>&1

# Hosts file for -Djdk.net.hosts.file: unlisted names do not fall back to DNS, so localhost is listed too.
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
echo "prepared $out: $(ls "$out/apks" | tr '\n' ' ')"
