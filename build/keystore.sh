#!/bin/sh
# Makes the key of the stand-in shop server (stubs/server) when it is missing: target/stub-server.jks,
# password changeit, alias shop. The same store is the server's key store and the app JVM's trust store.
# The certificate names every host listed in stubs/hosts.
set -e
KS=target/stub-server.jks
[ -f "$KS" ] && exit 0
mkdir -p target
SAN=$(sed 's/#.*//' stubs/hosts | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep . | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -keystore "$KS" -storepass changeit -keypass changeit -alias shop \
  -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=www.shop.example, O=Stand-in shop server" \
  -ext "SAN=$SAN,ip:127.0.0.1" -ext "EKU=serverAuth"
