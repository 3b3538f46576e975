#!/usr/bin/env bash
# Installs what is missing, starts PostgreSQL and MariaDB on loopback and creates the roles and
# databases the tests and the example use: sys and two route databases on PostgreSQL, two route
# databases on MariaDB, the login "kd" for the routes and the login "cdc" for the CDC stand-in.
set -euo pipefail
SUDO=""; AS_PG="runuser -u postgres --"
[ "$(id -u)" -eq 0 ] || { SUDO="sudo"; AS_PG="sudo -u postgres"; }

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    $SUDO apt-get update -qq && $SUDO apt-get install -y -qq postgresql
fi
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    $SUDO apt-get update -qq && DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server
fi

PGVER=$(pg_lsclusters -h | awk 'NR==1 {print $1}')
$SUDO pg_ctlcluster "${PGVER:-15}" main start 2>/dev/null || true
$SUDO service mariadb start >/dev/null 2>&1 || $SUDO service mysql start >/dev/null
for i in $(seq 1 30); do
    pg_isready -h 127.0.0.1 -q && $SUDO mysql -uroot -e "select 1" >/dev/null 2>&1 && break
    sleep 1
done

psql_su() { $AS_PG psql -v ON_ERROR_STOP=1 -qtA "$@"; }
for role in kd cdc; do
    if [ -z "$(psql_su -c "select 1 from pg_roles where rolname = '$role'")" ]; then
        psql_su -c "create role $role login password '$role'"
    fi
done
for db in sys es_pg1 es_pg2; do
    if [ -z "$(psql_su -c "select 1 from pg_database where datname = '$db'")" ]; then
        psql_su -c "create database $db owner kd"
    fi
    psql_su -c "grant all on database $db to cdc"
done

$SUDO mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS es_my1;
CREATE DATABASE IF NOT EXISTS es_my2;
CREATE USER IF NOT EXISTS 'kd'@'127.0.0.1' IDENTIFIED BY 'kd';
CREATE USER IF NOT EXISTS 'kd'@'localhost' IDENTIFIED BY 'kd';
CREATE USER IF NOT EXISTS 'cdc'@'127.0.0.1' IDENTIFIED BY 'cdc';
CREATE USER IF NOT EXISTS 'cdc'@'localhost' IDENTIFIED BY 'cdc';
GRANT ALL ON es_my1.* TO 'kd'@'127.0.0.1', 'kd'@'localhost', 'cdc'@'127.0.0.1', 'cdc'@'localhost';
GRANT ALL ON es_my2.* TO 'kd'@'127.0.0.1', 'kd'@'localhost', 'cdc'@'127.0.0.1', 'cdc'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "databases ready: PostgreSQL 127.0.0.1:5432 (sys, es_pg1, es_pg2), MariaDB 127.0.0.1:3306 (es_my1, es_my2)"
