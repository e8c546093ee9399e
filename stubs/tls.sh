#!/bin/bash
# Stand-in backend's TLS: a self-signed certificate for the service names the code uses (stubs/hosts
# points them at this machine) and a truststore holding it, for the JVM that runs the app.
set -euo pipefail
D=$1; mkdir -p "$D"; rm -f "$D/standin.p12" "$D/standin.pem" "$D/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:api.movies-service.example,dns:api.videoportal.example,dns:api.videoapp.example,dns:api.example,dns:api.backend.example,dns:videohost.example,dns:localhost,ip:127.0.0.1 \
  -storetype PKCS12 -storepass changeit -keypass changeit -keystore "$D/standin.p12" 2>/dev/null
keytool -exportcert -rfc -alias standin -storepass changeit -keystore "$D/standin.p12" -file "$D/standin.pem" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$D/standin.pem" -storetype PKCS12 -storepass changeit -keystore "$D/truststore.p12" 2>/dev/null
