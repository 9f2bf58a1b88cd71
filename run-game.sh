#!/bin/sh
# Starts the game in MicroEmulator's window from the built JAD (run `mvn package` first).
# The device is the emulator's own default one, with its soft keys sending -20 and -21, the
# codes BaseScreen maps; it is made from the emulator's descriptor each time.
set -e
cd "$(dirname "$0")"
EMU=target/emulator
JAR=$EMU/microemulator-2.0.4.jar
[ -f "$JAR" ] || mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=$EMU
mkdir -p $EMU/device/org/microemu/device/default
unzip -p $JAR org/microemu/device/default/device.xml \
	| sed -e 's/name="SOFT1"/& keyCode="-20"/' -e 's/name="SOFT2"/& keyCode="-21"/' \
	> $EMU/device/org/microemu/device/default/device.xml
exec java -cp $EMU/device:$JAR org.microemu.app.Main \
	--device org/microemu/device/default/device.xml --appclasspath target/poker.jar \
	--propertiesjad target/poker.jad "$@" com.ralvidor.poker.PokerMidlet
