#!/bin/bash
# Stops what stubs/start.sh started (Parse server, KES stand-in, PostgreSQL); data stays in stubs/run.
cd "$(dirname "$0")/run" || exit 0
for p in parse kes; do [ -f $p.pid ] && kill "$(cat $p.pid)" 2>/dev/null; rm -f $p.pid; done
if [ -f pg/data/postmaster.pid ]; then
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl stop -s -D pg/data
    else /usr/lib/postgresql/15/bin/pg_ctl stop -s -D pg/data; fi
fi
