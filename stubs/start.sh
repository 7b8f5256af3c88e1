#!/usr/bin/env bash
# Starts the stand-ins for the metrics server's hosts and leaves them running (stubs/stop.sh ends
# them): HDFS at hdfs://localhost:8020, S3 at http://127.0.0.1:8180, the instance controller at
# localhost:8321 and instance metadata at http://127.0.0.1:8169. Installs stubs/core-site.xml as
# /home/hadoop/conf/core-site.xml. STANDIN_INSTANCE_ID sets the instance id that the metadata
# stand-in answers, STANDIN_PRODUCTS the products that the instance controller lists.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=/tmp/metrics-stand-ins
"$here/stop.sh" > /dev/null
mkdir -p "$run" /home/hadoop/conf
cp "$here/core-site.xml" /home/hadoop/conf/core-site.xml
mvn -q -B -f "$here/hosts/pom.xml" package

setting() { sed -n "s|.*<name>$1</name><value>\(.*\)</value>.*|\1|p" "$here/core-site.xml"; }
access=$(setting fs.s3.awsAccessKeyId)
secret=$(setting fs.s3.awsSecretAccessKey)
classes=$here/hosts/target/classes
lib=$here/hosts/target/lib
s3jar=$(ls "$lib"/s3proxy-*-jar-with-dependencies.jar)
hadoop_cp=$classes:$(ls "$lib"/*.jar | grep -v s3proxy | paste -sd:)

start() {  # name, then the command
  local name=$1; shift
  nohup "$@" > "$run/$name.log" 2>&1 &
  echo $! > "$run/$name.pid"
}
rm -rf "$run/hdfs"
start hdfs java -cp "$hadoop_cp" standins.HdfsStandIn "$run/hdfs"
start s3 java -cp "$classes:$s3jar" standins.S3StandIn 8180 "$access" "$secret" \
  example-metrics-bucket example-bucket aws157-logs-prod
start hosts java -cp "$classes" standins.HostStandIn "${STANDIN_INSTANCE_ID:-i-0standin00000001}" \
  "$access" "$secret" ${STANDIN_PRODUCTS:-hadoop hive}

for name in hosts s3 hdfs; do
  for _ in $(seq 240); do
    grep -q "stand-in up" "$run/$name.log" && break
    if ! kill -0 "$(cat "$run/$name.pid")" 2> /dev/null; then
      tail -30 "$run/$name.log"; echo "the $name stand-in failed to start" >&2; exit 1
    fi
    sleep 0.5
  done
  grep "stand-in up" "$run/$name.log" || { echo "the $name stand-in did not start" >&2; exit 1; }
done
