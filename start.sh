#!/usr/bin/env bash
# The start: `./start.sh` runs the app in Robolectric, reading calls from standard input;
# `./start.sh node --client KEY [--client-ip IPV4] [--psk KEY] [--key PRIVATE] [--port N]` runs
# the node stand-in. PQ_PORT (default 51820) points the app's post-quantum exchange at the node.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
if [ "${1:-}" = node ]; then
  shift
  exec java -cp "$cp" net.jallezo.host.Node "$@"
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Dmantel.pq.addr=127.0.0.1 \
  -Dmantel.pq.port="${PQ_PORT:-51820}" -cp "$cp" org.junit.runner.JUnitCore net.jallezo.host.Start
