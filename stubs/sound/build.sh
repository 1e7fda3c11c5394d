#!/bin/sh
# Builds the stand-in for a sound device (a javax.sound.sampled MixerProvider whose capture lines
# read a WAV file and whose playback lines write one) into
# stubs/sound/target/quarivia-sound-stub.jar. Needs only a JDK (javac, jar).
#
# Use: put the jar on the class path and name the files with system properties:
#   java -cp target/classes:stubs/sound/target/quarivia-sound-stub.jar \
#        -Dquarivia.sound.in=in.wav -Dquarivia.sound.out=out.wav ...
# in.wav: 8000 Hz 16-bit mono PCM, looped (unset: silence); out.wav: what was played.
set -eu
cd "$(dirname "$0")"
rm -rf target
mkdir -p target/classes
javac --release 17 -Xlint:all -d target/classes $(find src -name '*.java')
cp -r resources/META-INF target/classes/
jar --create --file target/quarivia-sound-stub.jar -C target/classes .
echo "built $(pwd)/target/quarivia-sound-stub.jar"
