#!/usr/bin/env bash
# Starts the stand-in servers that the tests and the example use, those not running yet, or stops them:
#   stubs/services.sh [azurite] [kms]    start these (no name: both)
#   stubs/services.sh stop               stop both
# Azurite (npm, Azure Blob Storage) on https://127.0.0.1:10000; the AWS KMS stand-in (stubs/kms) on https://127.0.0.1:443.
# First writes stubs/generated/: tls.p12, the self-signed certificate of both servers (also the JVMs' trust store),
# tls.pem (its certificate, for curl), and hosts, which maps the services' names to 127.0.0.1 for the JVMs (-Djdk.net.hosts.file).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
gen="$here/generated"
REGION=eu-west-1
KMS_ACCESS_KEY_ID=AKIAKMSSTANDIN000001
KMS_SECRET_ACCESS_KEY=kms-stand-in-secret-access-key
mkdir -p "$gen"
cd "$gen"

stop() { # name
    if [ -f "$gen/$1.pid" ]; then
        kill "$(cat "$gen/$1.pid")" 2>/dev/null || true
        rm -f "$gen/$1.pid"
    fi
}

listening() { # port
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start() { # name port command...
    local name=$1 port=$2
    shift 2
    if listening "$port"; then
        return
    fi
    nohup "$@" > "$gen/$name.log" 2>&1 &
    echo $! > "$gen/$name.pid"
    for _ in $(seq 1 100); do
        if listening "$port"; then
            echo "started $name on 127.0.0.1:$port" >&2
            return
        fi
        sleep 0.2
    done
    echo "$name did not start, see $gen/$name.log" >&2
    exit 1
}

if [ "${1:-}" = stop ]; then
    stop azurite
    stop kms
    exit 0
fi

if [ ! -f "$gen/tls.p12" ]; then
    keytool -genkeypair -alias tls -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext "SAN=dns:localhost,dns:devstoreaccount1.localhost,dns:kms.$REGION.amazonaws.com,ip:127.0.0.1" \
        -keystore "$gen/tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -rfc -alias tls -keystore "$gen/tls.p12" -storepass changeit > "$gen/tls.pem"
fi
echo "127.0.0.1 localhost devstoreaccount1.localhost kms.$REGION.amazonaws.com" > "$gen/hosts"

for service in ${@:-azurite kms}; do
    case $service in
    azurite)
        if [ ! -x "$here/node_modules/.bin/azurite-blob" ]; then
            npm ci --prefix "$here" --no-audit --no-fund >&2
        fi
        start azurite 10000 "$here/node_modules/.bin/azurite-blob" --blobHost 127.0.0.1 --blobPort 10000 --inMemoryPersistence \
            --cert "$gen/tls.p12" --pwd changeit --oauth basic --disableTelemetry --silent ;;
    kms)
        start kms 443 java "$here/kms/KmsStandIn.java" 443 "$gen/tls.p12" changeit "$KMS_ACCESS_KEY_ID" "$KMS_SECRET_ACCESS_KEY" ;;
    *)
        echo "unknown service $service" >&2
        exit 2 ;;
    esac
done
