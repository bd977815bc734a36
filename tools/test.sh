#!/usr/bin/env bash
# Builds the app and runs its tests. The build, which fetches what it needs, runs here; the tests run
# offline in a network namespace of their own, with the stand-ins (tools/netns.sh). Needs root.
# Arguments go to Maven, e.g. -Dtest=LoginTest.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=NoTestHere -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash tools/netns.sh mvn -B -o test "$@"
