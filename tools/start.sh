#!/usr/bin/env bash
# Starts the app in its host (Robolectric) against the stand-ins, and saves a picture of the screen
# that it reaches as target/start.png. Stand-ins already running are left as they are.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/standins.sh start
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutputToFile=false "$@" \
    | grep -E "Reached|Exception|Error" || true
