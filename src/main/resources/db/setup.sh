#!/usr/bin/env bash
# Creates the server's database and login role on a running PostgreSQL, then loads schema.sql and
# seed.sql with seed/*.sql after it, in name order (all may be loaded again). Run as root (psql then
# runs as the postgres superuser) or as a PostgreSQL superuser. Settings, from the environment:
#   NW_DB_NAME (sysaza), NW_DB_USER (sysaza), NW_DB_PASSWORD (sysaza), NW_DB_HOST (localhost),
#   NW_DB_PORT (5432), NW_ZONE (local), NW_SERVER_ID (local), NW_ADMIN_USER (admin),
#   NW_ADMIN_PASSWORD (admin)
set -euo pipefail
cd "$(dirname "$0")"
db=${NW_DB_NAME:-sysaza} user=${NW_DB_USER:-sysaza} pw=${NW_DB_PASSWORD:-sysaza}
host=${NW_DB_HOST:-localhost} port=${NW_DB_PORT:-5432}

sql() {
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$port" "$@"
    else
        psql -X -q -v ON_ERROR_STOP=1 -h "$host" -p "$port" "$@"
    fi
}

sql -d postgres -v db="$db" -v user="$user" -v pw="$pw" <<'EOF'
SELECT format('CREATE ROLE %I', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'user', :'pw') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
EOF
sql -d "$db" < schema.sql >/dev/null
sql -d "$db" -v dbhost="${NW_DB_HOST:-localhost}" -v dbport="$port" -v dbname="$db" -v dbuser="$user" \
    -v dbpassword="$pw" -v zone="${NW_ZONE:-local}" -v server="${NW_SERVER_ID:-local}" \
    -v admin="${NW_ADMIN_USER:-admin}" -v adminpassword="${NW_ADMIN_PASSWORD:-admin}" \
    < <(cat seed.sql $(ls seed/*.sql 2>/dev/null | sort)) >/dev/null
echo "Database $db ready on port $port (login role $user)."
