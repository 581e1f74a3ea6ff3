#!/usr/bin/env bash
# Makes what the stand-ins need before tests and the start: the TLS key store for the stand-in
# server with every routed host name, its trust store, the hosts file that routes those names
# to 127.0.0.1, and the Whisper stand-in's JNI library (lib/, on the tests' java.library.path).
set -e
cd "$(dirname "$0")/.."
out=target/stand; mkdir -p "$out"
hosts="api.clipper-app.example studio.clipper-app.example discovery.example config-host.example clip-worker.example clips.twitch.tv www.youtube.com youtube.com m.youtube.com youtu.be i.ytimg.com www.twitch.tv twitch.tv gql.twitch.tv usher.ttvnw.net static-cdn.jtvnw.net irc.chat.twitch.tv huggingface.co media.stand.example localhost"
if [ ! -f "$out/trust.p12" ] || [ "$(cat "$out/names" 2>/dev/null)" != "$hosts" ]; then
  rm -f "$out"/*.p12
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done); san=${san%,}
  keytool -genkeypair -alias stand -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand -ext "SAN=$san" \
    -keystore "$out/ks.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
  keytool -exportcert -alias stand -keystore "$out/ks.p12" -storepass changeit -rfc > "$out/cert.pem"
  keytool -importcert -noprompt -alias stand -file "$out/cert.pem" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
  echo "$hosts" > "$out/names"
fi
echo "127.0.0.1 $hosts" > "$out/hosts"
mkdir -p "$out/lib"
if [ stubs/whisper/whisper.c -nt "$out/lib/libclipperwhisper.so" ]; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" $(pkg-config --cflags pocketsphinx) \
    -DMODELDIR="\"$(pkg-config --variable=modeldir pocketsphinx)\"" stubs/whisper/whisper.c \
    -o "$out/lib/libclipperwhisper.so" $(pkg-config --libs pocketsphinx)
fi
