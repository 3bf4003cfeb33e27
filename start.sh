#!/usr/bin/env bash
# The start: builds when needed, then runs MainActivity under Robolectric in the launcher,
# which reads lines (show, fill LABEL TEXT, tap TEXT, type TEXT, key NAME, wait MS, quit)
# from standard input. Build output goes to standard error.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/host.sh >&2
if [ ! -f target/.start-built ] || [ -n "$(find pom.xml build src stubs -newer target/.start-built 2>/dev/null | head -1)" ]; then
  mvn -B -q test-compile -Dkotlin.compiler.daemon=false </dev/null >&2
  touch target/.start-built
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" dev.ixnolin.basho.BashoLauncher
