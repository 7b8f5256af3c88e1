#!/usr/bin/env bash
# Builds and installs the metrics server, then runs the tests.
set -euo pipefail
cd "$(dirname "$0")"
./install.sh
mvn -B test
