#!/bin/bash
# ./run.sh test [maven args]   build the app and run its tests against the stand-ins
# ./run.sh start               start the app under Robolectric from its manifest's launcher activity and write
#                              what the first screen shows (target/start/screen.txt, target/start/screen.png)
# Both start the backend stand-in (stubs/server) first, on 127.0.0.1:443 and :80 (as root), and stop it after.
set -u
cd "$(dirname "$0")"
cmd=${1:-test}; shift || true
D=$PWD/target/standin
mkdir -p "$D"; rm -f "$D/ready"
python3 stubs/server/server.py "$D" > "$D/server.out" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null; wait $SERVER 2>/dev/null' EXIT
for _ in $(seq 150); do [ -f "$D/ready" ] && break; kill -0 $SERVER 2>/dev/null || break; sleep 0.2; done
[ -f "$D/ready" ] || { echo "the stand-in server did not start:"; cat "$D/server.out"; exit 1; }
case "$cmd" in
  test)  mvn -B test "$@" ;;
  start) mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@" && cat target/start/screen.txt ;;
  *)     echo "usage: ./run.sh test|start"; exit 2 ;;
esac
