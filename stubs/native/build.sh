#!/bin/sh
# Builds the native stand-ins into $2 (default target/native), with the JNI headers of JDK $1.
# One line per library: add the next one below.
set -e
JDK=${1:-$JAVA_HOME}
OUT=${2:-target/native}
DIR=$(dirname "$0")
mkdir -p "$OUT"
CC="gcc -shared -fPIC -O2 -Wall -I$JDK/include -I$JDK/include/linux"
$CC -o "$OUT/libDataProviderAPI.so" "$DIR/dataprovider.c" -lm
$CC -o "$OUT/libHALPPEstimator.dll.so" "$DIR/halppestimator.c" -lm
