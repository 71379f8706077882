#!/usr/bin/env bash
# Makes the stand-in server's TLS certificate (stubs/server): a self-signed key in <dir>/stub-key.p12 for the
# server, and the same certificate as a trusted entry in <dir>/stub-trust.p12 for the app's JVM
# (-Djavax.net.ssl.trustStore). Password: standin. SANs: every host the stand-in answers.
set -euo pipefail
dir=${1:-target}
[ -f "$dir/stub-key.p12" ] && [ -f "$dir/stub-trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/stub-key.p12" "$dir/stub-trust.p12" "$dir/stub.crt"
hosts=$(awk '$1=="127.0.0.1"{print "dns:"$2}' "$(dirname "$0")/../hosts" | paste -sd,)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext "SAN=$hosts,ip:127.0.0.1" -storetype PKCS12 -keystore "$dir/stub-key.p12" -storepass standin -keypass standin 2>/dev/null
keytool -exportcert -alias standin -keystore "$dir/stub-key.p12" -storepass standin -file "$dir/stub.crt" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$dir/stub.crt" -storetype PKCS12 \
  -keystore "$dir/stub-trust.p12" -storepass standin 2>/dev/null
