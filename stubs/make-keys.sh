#!/bin/sh
# Makes the self-signed SSL key store of the server and of the web stand-in (keys/server.p12, CN
# server.example, valid for rarc-server.example too) and the trust store of the client, Setup and
# the tests (keys/trust.p12). Both stores use the password "changeit".
set -e
cd "$(dirname "$0")/.."
mkdir -p keys
rm -f keys/server.p12 keys/trust.p12 keys/server.cer
keytool -genkeypair -alias rarc -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
	-ext SAN=dns:server.example,dns:rarc-server.example -keystore keys/server.p12 \
	-storepass changeit -keypass changeit
keytool -exportcert -alias rarc -keystore keys/server.p12 -storepass changeit -file keys/server.cer
keytool -importcert -noprompt -alias rarc -file keys/server.cer -keystore keys/trust.p12 \
	-storepass changeit
