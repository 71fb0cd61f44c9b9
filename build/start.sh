#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric (src/start), reading one command a line
# from standard input and printing what is on screen after each.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/start-classpath.txt </dev/null >&2
# The device's log, read by the logcat stand-in on its PATH; each start boots with an empty one.
export LOGCAT_FILE="$PWD/target/start-logcat.txt" PATH="$PWD/stubs/bin:$PATH"
: > "$LOGCAT_FILE"
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" earth.oneclick.start.StartHost
