#!/usr/bin/env bash
# Builds the app and starts it: MainActivity in Robolectric (src/test/java/app/dalririx/start).
# Usage: build/start.sh [--server URL] [--screenshot PNG] [FILE]
# Without --server it starts the licence stand-in (stubs/) on a free port of this machine and
# points the app's debug_server setting at it, and stops it at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test \
  || mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
args=("$@")
if [[ " $* " != *" --server "* ]]; then
  port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
  java stubs/LicenseServerStandIn.java "$port" > target/stand-in.log 2>&1 &
  stand_in=$!
  trap 'kill $stand_in 2>/dev/null' EXIT
  for _ in $(seq 50); do grep -q listening target/stand-in.log 2>/dev/null && break; sleep 0.2; done
  args=(--server "http://127.0.0.1:$port" "${args[@]}")
fi
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" app.dalririx.start.Launch "${args[@]}"
