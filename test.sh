#!/usr/bin/env bash
# Builds and installs the metrics server, starts the stand-ins, runs the tests and stops the
# stand-ins again.
set -euo pipefail
cd "$(dirname "$0")"
./install.sh
trap stubs/stop.sh EXIT
stubs/start.sh
mvn -B test
