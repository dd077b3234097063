#!/usr/bin/env bash
# Arranca o AIRCtray nesta máquina: compila o que falta, dispõe o programa como instalado em
# target/AIRCtray (java/ feito com jlink e AIRCtray.exe ao lado) e corre-o no ecrã de DISPLAY,
# ou num Xvfb, com o trayer como área de notificação.
set -euo pipefail
P="$(cd "$(dirname "$0")" && pwd)"
T="$P/003_tray/target" D="$P/target/AIRCtray"
ls "$T"/airctray-*.jar "$T/lib" "$P"/stubs/w32/target/native/*.so >/dev/null 2>&1 || (cd "$P" && mvn -B -q package -DskipTests)

mkdir -p "$D/lib" "$D/javafx" "$D/w32"
rm -f "$D"/lib/*.jar "$D"/javafx/*.jar
cp "$T"/airctray-*.jar "$D/lib/"
for j in "$T"/lib/*.jar; do case "${j##*/}" in javafx-*) cp "$j" "$D/javafx/";; *) cp "$j" "$D/lib/";; esac; done
cp "$P"/stubs/w32/target/native/*.so "$D/w32/"
cp "$P/stubs/bin/AIRCtray.exe" "$D/"
[ -f "$D/AIRCtray.cfg" ] || cp "$P/003_tray/AIRCtray.cfg" "$D/"
[ -f "$D/certificates\\airctray.key" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost,IP:127.0.0.1 -keyout "$D/certificates\\airctray.key" -out "$D/certificates\\airctray.crt" 2>/dev/null
[ -x "$D/java/bin/java" ] || jlink --strip-debug --no-header-files --no-man-pages --output "$D/java" --add-modules \
    java.base,java.compiler,java.datatransfer,java.desktop,java.logging,java.management,java.naming,java.net.http,java.prefs,java.scripting,java.security.jgss,java.sql,java.xml,java.xml.crypto,jdk.charsets,jdk.crypto.cryptoki,jdk.crypto.ec,jdk.httpserver,jdk.sctp,jdk.unsupported,jdk.zipfs

if [ -z "${DISPLAY:-}" ]; then
    n=20; while [ -e "/tmp/.X11-unix/X$n" ] || [ -e "/tmp/.X$n-lock" ]; do n=$((n + 1)); done
    Xvfb ":$n" -screen 0 1280x1024x24 >/dev/null 2>&1 & X=$!
    export DISPLAY=":$n"
    while [ ! -e "/tmp/.X11-unix/X$n" ]; do kill -0 $X; sleep 0.1; done
fi
xdotool search --classname trayer >/dev/null 2>&1 || { trayer >/dev/null 2>&1 & sleep 1; }
echo "AIRCtray em $D (ecrã $DISPLAY), registo em $D/AIRCtray.log"
exec "$D/AIRCtray.exe"
