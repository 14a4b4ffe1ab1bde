#!/bin/sh
# Starts the stand-in host (stubs/) with the mod, as Fabric would start the game, after `mvn package`.
# Arguments go to the host (--username NAME); JAVA_OPTS to the JVM. Runs in the current folder,
# where the mod keeps ixdevio_received.
root=$(cd "$(dirname "$0")/.." && pwd)
exec java $JAVA_OPTS -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" net.fabricmc.loader.Host "$@"
