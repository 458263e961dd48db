#!/bin/bash
# Stops what stubs/start.sh started (Parse server, KES stand-in, PostgreSQL); data stays in stubs/run and /tmp.
cd "$(dirname "$0")/run" || exit 0
for p in parse kes; do [ -f $p.pid ] && kill "$(cat $p.pid)" 2>/dev/null; rm -f $p.pid; done
PG=/tmp/bantz-stubs-pg
if [ -f $PG/data/postmaster.pid ]; then
    if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl stop -s -D $PG/data)
    else /usr/lib/postgresql/15/bin/pg_ctl stop -s -D $PG/data; fi
fi
