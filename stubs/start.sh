#!/usr/bin/env bash
# Starts the Diplus and registration stand-ins, runs the app's start (AppStart) against them and
# stops both when it ends.
# Usage: bash stubs/start.sh [values.properties] [-Dtap=启动状态栏,…] [-Dseconds=10]
set -u
cd "$(dirname "$0")/.."
values=stubs/diplus.properties
if [ $# -gt 0 ] && [ "${1#-D}" = "$1" ]; then values=$1; shift; fi
port=8990
java stubs/DiplusStub.java "$values" & diplus=$!
java stubs/RegServerStub.java "$port" & reg=$!
trap 'kill $diplus $reg 2>/dev/null' EXIT
for p in 8988 "$port"; do
    for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null && break; sleep 0.2; done
done
mvn -q test -Dtest=AppStart -Dserver_url="http://127.0.0.1:$port" "$@"
