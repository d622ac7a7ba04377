#!/usr/bin/env bash
# Starts the example on PostgreSQL: installs Debian's postgresql if missing, starts a cluster on
# loopback, creates the database and its user, installs the library and runs the application.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -n 1)
export JAVA_HOME PGPORT=${PGPORT:-5432}
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
DATA=${PGDATA_DIR:-/tmp/core-example-pg}
if [ ! -d "$DATA" ]; then
	install -d -o postgres "$DATA"
	su postgres -c "$BIN/initdb -D $DATA -A trust" >/dev/null
fi
su postgres -c "$BIN/pg_ctl -D $DATA -o '-p $PGPORT -k /tmp -c listen_addresses=localhost' -l $DATA/server.log status" >/dev/null \
	|| su postgres -c "$BIN/pg_ctl -D $DATA -o '-p $PGPORT -k /tmp -c listen_addresses=localhost' -l $DATA/server.log -w start"
PSQL="$BIN/psql -h /tmp -p $PGPORT -U postgres -tAc"
[ "$($PSQL "select 1 from pg_roles where rolname='exemplo'")" = 1 ] || $PSQL "create user exemplo password 'exemplo'"
[ "$($PSQL "select 1 from pg_database where datname='exemplo'")" = 1 ] || $PSQL "create database exemplo owner exemplo"
mvn -B -q -f ../pom.xml install -DskipTests
exec mvn -B -q spring-boot:run
