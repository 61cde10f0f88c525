#!/bin/bash
# Builds libLoopRec.so (the native engine plus the stand-in audio device) into OUTDIR.
# Usage: bash src/main/jni/build.sh OUTDIR
set -e
OUT="${1:?usage: build.sh OUTDIR}"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../../.." && pwd)"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
    JAVA_HOME="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')"
    if [ ! -f "$JAVA_HOME/include/jni.h" ]; then
        JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
    fi
fi
mkdir -p "$OUT"
# -ffp-contract=off: no fused multiply-add, so x86_64 and aarch64 give the same samples.
gcc -O2 -shared -fPIC -Wall -ffp-contract=off \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$ROOT/stubs/device" \
    "$HERE"/*.c "$ROOT"/stubs/device/*.c \
    -o "$OUT/libLoopRec.so" -lpthread -lm
