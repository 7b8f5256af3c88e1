#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started.
run=/tmp/metrics-stand-ins
for pidfile in "$run"/*.pid; do
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  kill "$pid" 2> /dev/null && while kill -0 "$pid" 2> /dev/null; do sleep 0.2; done
  rm -f "$pidfile"
done
echo "stand-ins stopped"
