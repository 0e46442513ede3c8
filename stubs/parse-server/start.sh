#!/usr/bin/env bash
# Brings up the local Parse server that stands in for the app's backend: installs its npm
# packages, starts PostgreSQL, creates the pop user and database when missing, starts the
# server on port 1337 and waits for /parse/health.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
service postgresql start >/dev/null
until pg_isready -q -h localhost; do sleep 1; done
psql_pg() { su postgres -c "psql -tAq -c \"$1\""; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='pop'")" = 1 ] || psql_pg "CREATE ROLE pop LOGIN PASSWORD 'pop'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='pop'")" = 1 ] || psql_pg "CREATE DATABASE pop OWNER pop"
if ! curl -sf http://localhost:1337/parse/health >/dev/null; then
    nohup npx parse-server config.json > server.log 2>&1 &
    for _ in $(seq 60); do
        curl -sf http://localhost:1337/parse/health >/dev/null && break
        sleep 1
    done
fi
curl -sf http://localhost:1337/parse/health >/dev/null || { cat server.log; exit 1; }
echo "Parse server up at http://localhost:1337/parse"
