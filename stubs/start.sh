#!/bin/bash
# Starts the local stand-ins the app talks to, each only if it is not already answering:
# a private PostgreSQL cluster (127.0.0.1:55432), the Parse server of stubs/parse (127.0.0.1:1337,
# seeded afresh whenever it is started here) and the KES stand-in stubs/kes/KesServer.java
# (127.0.0.1:8087). Runtime data and logs go to stubs/run (git-ignored), the cluster to /tmp.
set -e
cd "$(dirname "$0")/.."
RUN=$PWD/stubs/run
# The cluster lives outside the checkout, where the postgres user can reach it wherever that is.
PG=/tmp/bantz-stubs-pg
PGBIN=/usr/lib/postgresql/15/bin
export PGPASSWORD=parse
mkdir -p "$RUN"
chmod 755 "$RUN"

as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # command... ; up to 60 s
    for _ in $(seq 600); do "$@" && return 0; sleep 0.1; done
    echo "start.sh: timed out waiting for: $*" >&2; return 1
}
parse_up() { curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; }

if ! port_open 55432; then
    if [ ! -f "$PG/data/PG_VERSION" ]; then
        rm -rf "$PG" && mkdir -p "$PG"
        [ "$(id -u)" = 0 ] && chown postgres "$PG"
        as_pg sh -c "echo parse > '$PG/pw'"
        as_pg "$PGBIN/initdb" -D "$PG/data" -U parse --pwfile="$PG/pw" --auth-host=scram-sha-256 \
            --auth-local=trust -E UTF8 --locale=C.UTF-8 >/dev/null
    fi
    as_pg "$PGBIN/pg_ctl" start -w -D "$PG/data" -l "$PG/log" \
        -o "-c listen_addresses=127.0.0.1 -p 55432 -c unix_socket_directories=''" >/dev/null
fi
psql -h 127.0.0.1 -p 55432 -U parse -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname='bantz'" | grep -q 1 ||
    psql -h 127.0.0.1 -p 55432 -U parse -d postgres -qc "CREATE DATABASE bantz"
psql -h 127.0.0.1 -p 55432 -U parse -d bantz -qc "CREATE EXTENSION IF NOT EXISTS postgis" 2>/dev/null

if ! parse_up; then
    [ -d stubs/parse/node_modules ] || (cd stubs/parse && npm ci --no-audit --no-fund --loglevel=error)
    nohup node stubs/parse/index.js </dev/null >"$RUN/parse.log" 2>&1 &
    echo $! >"$RUN/parse.pid"
    wait_for parse_up
    node stubs/parse/seed.js
fi

if [ -f stubs/kes/KesServer.java ] && ! port_open 8087; then
    nohup java stubs/kes/KesServer.java 8087 </dev/null >"$RUN/kes.log" 2>&1 &
    echo $! >"$RUN/kes.pid"
    wait_for port_open 8087
fi
