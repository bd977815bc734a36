#!/usr/bin/env bash
# Starts the app in its host (Robolectric) against the stand-ins, in a network namespace of its own
# (tools/netns.sh), and saves a picture of the screen that it reaches as target/start.png. Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoTestHere -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash tools/netns.sh mvn -B -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Drobolectric.graphicsMode=NATIVE "$@" || true
grep -h "^Reached" target/surefire-reports/com.app.tca.StartApp-output.txt
