#!/usr/bin/env bash
# bash run.sh test: builds and runs every test; bash run.sh example: runs the example.
# Both start what the library talks to first and stop it after.
set -e
cd "$(dirname "$0")"
mode=${1:-test}
JVM_ARGS=""

if [ "$mode" = test ]; then
  mvn -B test -DargLine="$JVM_ARGS"
else
  mvn -B -q compile exec:exec -Dexec.executable=java -Dexec.args="$JVM_ARGS -cp %classpath JaldeFen.Example"
fi
