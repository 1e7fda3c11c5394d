#!/bin/sh
# Builds the stand-in for the native G.722.1 library (g7221.c, over JNI) for this 64-bit JVM into
# stubs/g7221/target/libg7221x64.so, and the same file as target/g7221x64.so, the name G7221's
# folder look-ups (app dir, work dir) ask for. Needs gcc and the JDK's JNI headers.
#
# Use: java -Djava.library.path=stubs/g7221/target ...   (System.loadLibrary("g7221x64"))
set -eu
cd "$(dirname "$0")"
JDK="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p target
gcc -O2 -Wall -Wextra -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" \
	-o target/libg7221x64.so g7221.c -lm
cp target/libg7221x64.so target/g7221x64.so
echo "built $(pwd)/target/libg7221x64.so"
