#!/usr/bin/env bash
# Starts the stub server (stubs/WebLayerStub.java) and the car host example against it.
# Usage: ./start.sh "dictation text" [tile: 1 or 2] [seconds]   (after `mvn -B test` once)
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
java stubs/WebLayerStub.java "$port" &
stub=$!
trap 'kill $stub' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2> /dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=CarHostExample -Dexample.text="${1:-Call the garage. Then buy milk.}" \
  -Dexample.tile="${2:-1}" -Dexample.seconds="${3:-5}" \
  -Ddictate.baseUrl="http://127.0.0.1:$port" -Ddictate.quipUrl="http://127.0.0.1:$port"
