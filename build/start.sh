#!/usr/bin/env bash
# Starts the app: the stub API server on this machine, then the app under Robolectric (AppStart).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java -cp target/classes stubapi.ApiServer 8089 stubs/api/data &
server=$!
trap 'kill $server' EXIT
mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
