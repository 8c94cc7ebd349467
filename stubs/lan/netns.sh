#!/bin/bash
# Stand-in home network for pairing: the network namespace aglan joined to this one by a veth pair,
# this side 10.77.0.1/30, the computer's side 10.77.0.2/30, where the stand-in computer runs.
#   stubs/lan/netns.sh up PORT TOKEN [NAME]   makes the namespace, then runs lan.Computer in it (foreground)
#   stubs/lan/netns.sh down                   stops it and removes the namespace
# Run as root from the project root, after the build (target/classes).
set -e
cd "$(dirname "$0")/../.."
down() {
  ip netns pids aglan 2>/dev/null | xargs -r kill || true
  ip link del aglan0 2>/dev/null || true
  ip netns del aglan 2>/dev/null || true
}
case "$1" in
  up)
    down
    ip netns add aglan
    ip link add aglan0 type veth peer name aglan1
    ip link set aglan1 netns aglan
    ip addr add 10.77.0.1/30 dev aglan0
    ip link set aglan0 up
    ip -n aglan addr add 10.77.0.2/30 dev aglan1
    ip -n aglan link set aglan1 up
    ip -n aglan link set lo up
    exec ip netns exec aglan "${JAVA:-java}" -cp target/classes lan.Computer "$2" "$3" "${4:-Desk}"
    ;;
  down) down ;;
  *) echo "usage: $0 up PORT TOKEN [NAME] | down" >&2; exit 2 ;;
esac
