#!/bin/sh
# Stops the stand-in server that start.sh started for a build folder.
# Usage: stubs/server/stop.sh [buildDir]   (default: target)
dir="${1:-target}/standin"
[ -s "$dir/pid" ] || { echo "no stand-in server pid in $dir"; exit 0; }
pid=$(cat "$dir/pid")
# only the stand-in this pid file names, never another process that reused the number
if grep -q standin.py "/proc/$pid/cmdline" 2>/dev/null && kill "$pid" 2>/dev/null; then
    i=0
    while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid" 2>/dev/null
    echo "stand-in server stopped (pid $pid)"
fi
rm -f "$dir/pid"
