#!/bin/sh
# Starts the stand-in server (standin.py) for this build in the background.
# Usage: stubs/server/start.sh [buildDir]   (default: target)
# Once per build folder it makes a self-signed certificate for the app's host names and a PKCS12
# trust store holding it (<buildDir>/standin/truststore.p12, password "standin"); the tests' JVM
# trusts it through -Djavax.net.ssl.trustStore and reaches it through -Djdk.net.hosts.file=hosts.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir="${1:-target}/standin"
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
names="api.service-host.example maps.googleapis.com"
san=$(for n in $names; do printf 'DNS:%s,' "$n"; done | sed 's/,$//')

if [ ! -s "$dir/truststore.p12" ] || [ ! -s "$dir/key.pem" ] || [ ! -s "$dir/cert.pem" ]; then
    rm -f "$dir/truststore.p12" "$dir/key.pem" "$dir/cert.pem"
    out=$(openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" \
        -subj "/CN=api.service-host.example/O=stand-in for this build" \
        -addext "subjectAltName=$san" -addext "extendedKeyUsage=serverAuth" 2>&1) || { echo "$out" >&2; exit 1; }
    out=$(keytool -importcert -noprompt -alias standin -file "$dir/cert.pem" \
        -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass standin 2>&1) || { echo "$out" >&2; exit 1; }
fi

# a stand-in this script started earlier for the same folder is stopped first
"$here/stop.sh" "${1:-target}" >/dev/null 2>&1 || true

nohup python3 "$here/standin.py" --host 127.0.0.1 --port 443 \
    --cert "$dir/cert.pem" --key "$dir/key.pem" --data "$here/data.json" \
    >"$dir/log" 2>&1 </dev/null &
echo $! >"$dir/pid"

i=0
while [ $i -lt 100 ]; do
    if ! kill -0 "$(cat "$dir/pid")" 2>/dev/null; then
        echo "stand-in server did not start; see $dir/log:" >&2
        cat "$dir/log" >&2
        rm -f "$dir/pid"
        exit 1
    fi
    if python3 -c 'import socket; socket.create_connection(("127.0.0.1", 443), 1).close()' 2>/dev/null; then
        echo "stand-in server running (pid $(cat "$dir/pid"), log $dir/log)"
        exit 0
    fi
    i=$((i + 1))
    sleep 0.1
done
echo "stand-in server did not answer on 127.0.0.1:443; see $dir/log" >&2
exit 1
