#!/usr/bin/env bash
# The storage account owner's part: makes a container in the Azurite stand-in (account devstoreaccount1), with a
# bearer token as the Azure AD stand-in issues it. Usage: stubs/make-container.sh <container>
set -eu
gen="$(cd "$(dirname "$0")" && pwd)/generated"
b64url() { base64 -w0 | tr '+/' '-_' | tr -d '='; }
now=$(date +%s)
claims=$(printf '{"iss":"https://sts.windows.net/owner/","aud":"https://storage.azure.com","iat":%d,"nbf":%d,"exp":%d}' "$now" "$now" $((now + 600)))
token="$(printf '{"alg":"none","typ":"JWT"}' | b64url).$(printf '%s' "$claims" | b64url)."
curl -sS --fail-with-body --cacert "$gen/tls.pem" --resolve devstoreaccount1.localhost:10000:127.0.0.1 -X PUT \
    -H "Authorization: Bearer $token" -H "x-ms-version: 2019-12-12" -H "Content-Length: 0" \
    "https://devstoreaccount1.localhost:10000/$1?restype=container"
echo "container $1 made"
