#!/usr/bin/env bash
# tools/standins.sh start|stop: the stand-in servers of stubs/, on 127.0.0.1. Their logs and data
# are under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
up() { python3 - "$1" <<'PY'
import socket, sys
s = socket.socket(); s.settimeout(0.5)
sys.exit(0 if s.connect_ex(("127.0.0.1", int(sys.argv[1]))) == 0 else 1)
PY
}
start() { # name port command...
    local name=$1 port=$2; shift 2
    if up "$port"; then return; fi
    nohup "$@" > "target/$name.log" 2>&1 &
    echo $! > "target/$name.pid"
    for _ in $(seq 50); do up "$port" && return; sleep 0.1; done
    echo "$name did not start; see target/$name.log" >&2; exit 1
}
case "${1:-start}" in
start)
    start backend 8765 python3 stubs/backend/server.py --port 8765 --data target/backend-data
    ;;
stop)
    for f in target/*.pid; do [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
    ;;
esac
