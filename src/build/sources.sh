#!/usr/bin/env bash
# Copy src/main/java into target/app-src, leaving out the paths that the pom's <build.excludes>
# lists (one glob a line, relative to src/main/java; * also matches /; a line "!glob" takes files
# back in; "#" starts a comment). kotlinc and javac compile
# target/app-src, so a listed file stays out of the build without being moved or changed.
# Usage (from the project's base directory): sources.sh "EXCLUDES"
set -euo pipefail
out=target/app-src
rm -rf "$out"; mkdir -p "$out"
mapfile -t pats < <(printf '%s\n' "$1" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//' | grep -v '^$' | grep -v '^#' || true)
cd src/main/java
find . -type f | sed 's#^\./##' | while read -r f; do
  out_=0
  for p in "${pats[@]}"; do
    if [[ $p == !* ]]; then [[ $f == ${p#!} ]] && { out_=0; break; }
    elif [[ $f == $p ]]; then out_=1; fi
  done
  [ $out_ = 1 ] && continue
  mkdir -p "../../../$out/$(dirname "$f")"; cp "$f" "../../../$out/$f"
done
