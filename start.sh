#!/usr/bin/env bash
# Starts Jameica with Hibiscus, Hibiscus Mashup and the Finance.Websync stand-in in a work dir,
# with the stand-in bank (stubs/standin-bank) answering for the banks' web sites.
# Usage: ./start.sh [workdir] [master password] [bank data file]
# Without a data file the bank uses <workdir>/standin-bank-data.txt, a copy of the example data
# (the bank books transfers into its data file).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
workdir="$(realpath -m "${1:-$HOME/.jameica-mashup}")"
password="${2:-mashup}"
data="$(realpath -m "${3:-$workdir/standin-bank-data.txt}")"
port="${STANDIN_PORT:-8099}"

[ -f "$here/target/plugins/hibiscus.mashup/hibiscus.mashup.jar" ] || (cd "$here" && mvn -B -q package -DskipTests)
mkdir -p "$workdir/plugins"
[ -f "$data" ] || cp "$here/stubs/standin-bank/example-data.txt" "$data"
rm -rf "$workdir/plugins/hibiscus.mashup" "$workdir/plugins/finance.websync"
cp -r "$here/target/plugins/hibiscus.mashup" "$here/target/plugins/finance.websync" "$workdir/plugins/"

java "$here/stubs/standin-bank/StandinBank.java" "$port" "$data" &
bank=$!
trap 'kill $bank 2>/dev/null' EXIT

cd /usr/share/jameica
java -Djava.net.preferIPv4Stack=true -Xmx1g -Xss64m -Dfinance.websync.standin="http://127.0.0.1:$port" \
  -jar /usr/share/java/jameica.jar -f "$workdir" -p "$password"
