#!/usr/bin/env bash
# Installs what is missing of Debian's postgresql, mariadb-server and redis-server, then starts the
# three on loopback with the database "cosid" and the user "cosid" (password "cosid") that the
# tests and the example use. Run as root; it can be run again while they run.
set -euo pipefail

missing=()
for package in postgresql mariadb-server redis-server; do
    dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package")
done
if ((${#missing[@]})); then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

# PostgreSQL refuses to run as root: pg_ctlcluster runs it as the postgres user. It listens on
# localhost only, Debian's default.
version=$(ls /usr/lib/postgresql | sort -V | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster --skip-systemctl-redirect "$version" main status >/dev/null \
    || pg_ctlcluster --skip-systemctl-redirect "$version" main start
psql_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_postgres "select 1 from pg_roles where rolname = 'cosid'")" = 1 ] \
    || psql_postgres "create user cosid password 'cosid'"
[ "$(psql_postgres "select 1 from pg_database where datname = 'cosid'")" = 1 ] \
    || psql_postgres "create database cosid owner cosid"

# Debian's MariaDB binds 127.0.0.1; root logs in through the socket.
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "create database if not exists cosid;
    create user if not exists 'cosid'@'localhost' identified by 'cosid';
    create user if not exists 'cosid'@'127.0.0.1' identified by 'cosid';
    grant all on cosid.* to 'cosid'@'localhost', 'cosid'@'127.0.0.1';"

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --save '' --daemonize yes
    for _ in $(seq 50); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 0.1; done
fi
echo "PostgreSQL, MariaDB and Redis run on 127.0.0.1 (ports 5432, 3306, 6379)."
