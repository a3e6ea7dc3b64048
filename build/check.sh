#!/usr/bin/env bash
# Helper check: compiles main sources into a private temp dir and prints javac's errors.
cd "$(dirname "$0")/.."
out=$(mktemp -d)
cp=$(cat target/cp.txt):target/classes
find src/main/java stubs/gestures target/generated-sources/r -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 500 -d "$out/cls" -cp "$cp" @"$out/files" 2>&1 | grep -v '^Note:'
rm -rf "$out"
