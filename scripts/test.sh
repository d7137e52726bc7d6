#!/usr/bin/env bash
# The tests: Redis on 127.0.0.1:6379 (installed and started when missing), then `mvn -B test` with any extra arguments.
set -euo pipefail
cd "$(dirname "$0")/.."
command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; }
redis-cli ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes >/dev/null
for _ in $(seq 50); do redis-cli ping >/dev/null 2>&1 && break; sleep 0.2; done
mvn -B test "$@"
