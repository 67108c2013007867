#!/usr/bin/env bash
# Sets up the database on a Debian machine: installs MariaDB when it is missing, starts it, and
# creates the databases exampledb (the server's) and testdb (the tests') for the user foo with the
# password foo, each with the schema of src/main/resources/schema.sql.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	(mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 60); do
		mariadb-admin ping --silent >/dev/null 2>&1 && break
		sleep 1
	done
fi

for db in exampledb testdb; do
	mariadb -e "CREATE DATABASE IF NOT EXISTS $db;
		CREATE USER IF NOT EXISTS 'foo'@'localhost' IDENTIFIED BY 'foo';
		CREATE USER IF NOT EXISTS 'foo'@'127.0.0.1' IDENTIFIED BY 'foo';
		GRANT ALL ON $db.* TO 'foo'@'localhost';
		GRANT ALL ON $db.* TO 'foo'@'127.0.0.1';"
	mariadb "$db" < src/main/resources/schema.sql
done
echo "database ready"
