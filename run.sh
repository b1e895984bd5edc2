#!/usr/bin/env bash
# bash run.sh test: builds and runs every test; bash run.sh example: runs the example.
# Both install (once) and start HarperDB first, and stop it after.
set -e
cd "$(dirname "$0")"
mode=${1:-test}
RUN=$PWD/.run
mkdir -p "$RUN"

# HarperDB 4.0.7 from npm (newer versions need a native module with no Arm build), fresh data dir.
HDB="node $RUN/hdb/node_modules/harperdb/bin/harperdb.js"
if [ ! -d "$RUN/hdb/node_modules/harperdb" ]; then
  mkdir -p "$RUN/hdb"
  (cd "$RUN/hdb" && npm install --ignore-scripts --no-audit --no-fund harperdb@4.0.7)
fi
PIDS=""
stop_all() {
  kill $PIDS 2>/dev/null || true
  $HDB stop >/dev/null 2>&1 || true
}
trap stop_all EXIT

export TC_AGREEMENT=yes ROOTPATH="$RUN/hdbdata" HDB_ADMIN_USERNAME=admin HDB_ADMIN_PASSWORD=pass1234 OPERATIONSAPI_NETWORK_PORT=9925
export HARPERDB_URL=http://127.0.0.1:9925 HARPERDB_USER=admin HARPERDB_PASSWORD=pass1234
$HDB stop >/dev/null 2>&1 || true
rm -rf "$RUN/hdbdata" ~/.harperdb/hdb_boot_properties.file
$HDB install >"$RUN/hdb.log" 2>&1 &

# Stand-ins (stubs/): Microsoft Graph on 127.0.0.1:8765; Box over HTTPS on 127.0.0.1:443, which
# the JVM reaches as api.box.com and upload.box.com through a hosts file, trusting its
# self-signed certificate.
export GRAPH_URL=http://127.0.0.1:8765
node stubs/graph.js 8765 >"$RUN/graph.log" 2>&1 &
PIDS="$PIDS $!"
if [ ! -f "$RUN/box-trust.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.box.com" \
    -addext "subjectAltName=DNS:api.box.com,DNS:upload.box.com" \
    -keyout "$RUN/box-key.pem" -out "$RUN/box-cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias box -file "$RUN/box-cert.pem" -keystore "$RUN/box-trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
echo "127.0.0.1 api.box.com upload.box.com" >"$RUN/hosts"
node stubs/box.js 443 "$RUN/box-key.pem" "$RUN/box-cert.pem" >"$RUN/box.log" 2>&1 &
PIDS="$PIDS $!"
JVM_ARGS="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/box-trust.p12 -Djavax.net.ssl.trustStorePassword=changeit"

for i in $(seq 1 120); do
  curl -sf -u admin:pass1234 -H 'Content-Type: application/json' -d '{"operation":"user_info"}' "$HARPERDB_URL" >/dev/null &&
    curl -s "$GRAPH_URL" >/dev/null && curl -sk https://127.0.0.1:443/ >/dev/null && break
  sleep 1
done

if [ "$mode" = test ]; then
  mvn -B test -DargLine="$JVM_ARGS"
else
  mvn -B -q compile exec:exec -Dexec.executable=java -Dexec.args="$JVM_ARGS -cp %classpath JaldeFen.Example"
fi
