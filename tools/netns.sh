#!/usr/bin/env bash
# unshare -n bash tools/netns.sh COMMAND...: runs COMMAND in the new network namespace that unshare
# made, with the stand-ins started there. The namespace has loopback and one veth pair
# (10.77.0.1/24), where the stand-in printer answers the app's printer search: that search
# broadcasts, so it must never run on a real network.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$(ip -o link show | awk -F': ' '{print $2}' | tr '\n' ' ')" != "lo " ]; then
    echo "tools/netns.sh runs only in a new, empty network namespace (unshare -n)" >&2; exit 2
fi
ip link set lo up
ip link add veth0 type veth peer name veth1
ip addr add 10.77.0.1/24 dev veth0
ip link set veth0 up
ip link set veth1 up
rm -rf target/backend-data target/gateway-data
PRINTER_HOST=10.77.0.1 PRINTER_SEARCH=1 bash tools/standins.sh start
trap 'bash tools/standins.sh stop' EXIT
"$@"
