#!/bin/bash
# Stand-in DMS backend / update channel: prepares the fixtures (prepare.sh) and runs DmsStubServer on 127.0.0.1.
# Usage: stubs/server/start.sh [http-port] [https-port] [proxy-port] [extra server options...]
#   ports: 0 = any free port (the ports chosen are written to target/stubs/server.properties);
#   https-port 443 lets the fixed https://<host>/ URLs reach the server through the hosts file alone;
#   any other https-port needs the CONNECT proxy (proxy-port, or -1 to turn it off) for those URLs.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=$base/target/stubs
http=${1:-0}; https=${2:-0}; proxy=${3:-0}; shift $(( $# < 3 ? $# : 3 ))
"$base/stubs/server/prepare.sh" "$out"
cat <<INFO
JVM settings for the app under test (surefire argLine):
  -Djdk.net.hosts.file=$out/hosts
  -Djavax.net.ssl.trustStore=$out/keys/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubpass -Djavax.net.ssl.trustStoreType=PKCS12
  with a proxy port: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<proxyPort from $out/server.properties>
DMS base URL to save through the network config: dmsBaseUrl in $out/server.properties
INFO
exec java "$base/stubs/server/DmsStubServer.java" --apks "$out/apks" --catalogue "$base/stubs/server/catalogue.txt" \
  --http-port "$http" --https-port "$https" --proxy-port "$proxy" --keystore "$out/keys/tls.p12" \
  --ready-file "$out/server.properties" "$@"
