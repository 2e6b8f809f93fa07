#!/usr/bin/env bash
# Runs a start: ./start.sh stoop|roomrs|lock|ble|policy [folder of logo/<site id> and plan/<plan id> files]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test >&2 </dev/null
FILES="$(cd "${2:-.}" && pwd)"
exec java -Drobolectric.usePreinstrumentedJars=false -Dstart.files="$FILES" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath):target/aar/monitor/classes.jar" start.Main "${1:-}"
