#!/usr/bin/env bash
# The start: builds the mod jar and the stand-in host, puts the mod jar in <game dir>/mods/ and
# starts the stand-in game with the mixin agent. Usage: bash start/run.sh [game dir] (default: run)
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)"
dir="${1:-run}"
mvn -q -B -DskipTests package
mkdir -p "$dir/mods"
rm -f "$dir"/mods/rozb-ui-*.jar
cp mod/target/rozb-ui-*.jar "$dir/mods/"
exec "$JAVA_HOME/bin/java" -javaagent:stubs/target/rozb-ui-standin.jar -Djava.awt.headless=true \
  -cp "stubs/target/rozb-ui-standin.jar:stubs/target/lib/*:start/target/rozb-ui-start.jar:$dir/mods/*" \
  standin.Start "$dir"
