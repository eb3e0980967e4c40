#!/usr/bin/env bash
# Ends the processes that stubs/start.sh started, and only those.
here=$(cd "$(dirname "$0")" && pwd)
if [ -s "$here/run/pids" ]; then
    kill $(cat "$here/run/pids") 2> /dev/null
    rm "$here/run/pids"
fi
