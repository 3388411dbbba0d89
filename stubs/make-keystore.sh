#!/bin/sh
# Makes the key pair the stand-in server (stubs/server/stubserver/StubServers.java) answers
# https://api.soundcloud.com with; the tests trust the same file. Usage: make-keystore.sh FILE
# (PKCS12, password changeit). An existing FILE is kept.
set -e
if [ -z "$1" ]; then
	echo "usage: $0 KEYSTORE_FILE" >&2
	exit 2
fi
if [ ! -f "$1" ]; then
	mkdir -p "$(dirname "$1")"
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
		-dname CN=api.soundcloud.com -ext SAN=dns:api.soundcloud.com \
		-keystore "$1" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
fi
