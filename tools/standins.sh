#!/usr/bin/env bash
# tools/standins.sh start|stop: the stand-in servers of stubs/: the merchant backend (127.0.0.1:8765),
# the card gateway (127.0.0.1:8766) and the Star printer (PRINTER_HOST, default 127.0.0.1; with
# PRINTER_SEARCH=1 it also answers the app's printer search, which only tools/netns.sh may allow).
# Logs, data and what the printer is sent are under target/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
up() { python3 - "$1" "$2" <<'PY'
import socket, sys
s = socket.socket(); s.settimeout(0.5)
sys.exit(0 if s.connect_ex((sys.argv[1], int(sys.argv[2]))) == 0 else 1)
PY
}
start() { # name host port command...
    local name=$1 host=$2 port=$3; shift 3
    if up "$host" "$port"; then return; fi
    nohup "$@" > "target/$name.log" 2>&1 &
    echo $! > "target/$name.pid"
    for _ in $(seq 100); do up "$host" "$port" && return; sleep 0.1; done
    echo "$name did not start; see target/$name.log" >&2; exit 1
}
case "${1:-start}" in
start)
    printer_host=${PRINTER_HOST:-127.0.0.1}
    start backend 127.0.0.1 8765 python3 stubs/backend/server.py --port 8765 --data target/backend-data
    start gateway 127.0.0.1 8766 python3 stubs/gateway/gateway.py --port 8766 --data-dir target/gateway-data
    start printer "$printer_host" 9100 python3 stubs/printer/printer.py --host "$printer_host" \
        --out target/printer-out.bin ${PRINTER_SEARCH:+--search}
    ;;
stop)
    for f in target/*.pid; do [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null; rm -f "$f"; done
    ;;
esac
