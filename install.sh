#!/usr/bin/env bash
# Builds emr-metrics-1.0.jar and installs it with its runtime jars in /home/hadoop/lib, and the
# metrics-server launcher in /usr/local/bin.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p /home/hadoop/lib /home/hadoop/conf /mnt/var/run/metrics-server /mnt/var/lib/metrics-server
rm -f /home/hadoop/lib/*.jar
cp target/emr-metrics-1.0.jar target/lib/*.jar /home/hadoop/lib/
# emr-metrics.config is extracted again from the new jar at the next start
rm -f /mnt/var/run/metrics-server/emr-metrics.config
install -m 755 bin/metrics-server /usr/local/bin/metrics-server
echo "installed metrics-server: $(ls /home/hadoop/lib | wc -l) jars in /home/hadoop/lib"
