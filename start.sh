#!/usr/bin/env bash
# Starts the app as it runs here: the stand-in server on 127.0.0.1, then the manifest's launcher
# activity under Robolectric with the portal setting pointed at it; prints the screen and stops.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
stubs/start-server.sh "$port" 2>/dev/null &
server=$!
trap 'kill $server' EXIT
until (echo > /dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.2; done
mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dsydafen.portal.endpoint="http://127.0.0.1:$port/api/playlists"
