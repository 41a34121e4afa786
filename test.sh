#!/bin/bash
# Builds the helper, makes the test network namespace cflnet if it is missing (a veth pair whose
# end eth0 holds 10.77.0.1/24, so that no run uses this machine's own address), then runs the
# tests inside it, offline, with what the build fetched.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
if ! ip netns list | grep -qw cflnet; then
    ip netns add cflnet
    ip -n cflnet link add eth0 type veth peer name veth1
    ip -n cflnet addr add 10.77.0.1/24 dev eth0
    for link in lo eth0 veth1; do ip -n cflnet link set "$link" up; done
fi
ip netns exec cflnet mvn -B -o test
