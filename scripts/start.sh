#!/usr/bin/env bash
# A local run: Redis, the SMS gateway stand-in (stubs/SmsGateway.java, log target/sms-gateway/gateway.log), a mail stand-in
# on localhost:2525 (Python's smtpd, log target/mail.log), then the server on port 8080. Ctrl-C stops all of them.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd) gw=target/sms-gateway
command -v redis-server >/dev/null || { apt-get update && apt-get install -y redis-server; }
redis-cli ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes >/dev/null
mkdir -p "$gw"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java stubs/SmsGateway.java --dir "$gw" >"$gw/gateway.log" 2>&1 &
pids+=($!)
until grep -qx READY "$gw/gateway.log"; do
	kill -0 "${pids[0]}" 2>/dev/null || { cat "$gw/gateway.log"; echo "start: the SMS gateway stand-in did not start" >&2; exit 1; }
	sleep 0.3
done
if command -v python3 >/dev/null && python3 -c 'import smtpd' 2>/dev/null; then
	python3 -m smtpd -n -c DebuggingServer localhost:2525 >target/mail.log 2>&1 &
	pids+=($!)
else
	echo "start: no mail stand-in (python3 with smtpd, up to Python 3.11, not found); mail to localhost:2525 will fail" >&2
fi
mvn -q spring-boot:run -Dspring-boot.run.jvmArguments="-Djavax.net.ssl.trustStore=$root/$gw/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit" "$@"
