#!/usr/bin/env bash
# Readies PostgreSQL 15 for the service and its tests: installs Debian's package where missing,
# starts its cluster, and creates the role and database pcc (password pcc) where absent.
# Safe to run twice.
set -euo pipefail

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi

version=$(ls /usr/lib/postgresql/*/bin/postgres | sort -V | tail -n 1 | cut -d/ -f5)
if [ -z "$(pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main"')" ]; then
    pg_createcluster "$version" main
fi
if ! pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main"' | grep -q online; then
    pg_ctlcluster "$version" main start
fi

as_postgres() { runuser -u postgres -- "$@"; }
if [ -z "$(as_postgres psql -tAc "select 1 from pg_roles where rolname = 'pcc'")" ]; then
    as_postgres psql -qc "create role pcc login password 'pcc'"
fi
if [ -z "$(as_postgres psql -tAc "select 1 from pg_database where datname = 'pcc'")" ]; then
    as_postgres createdb -O pcc pcc
fi
