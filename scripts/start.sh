#!/usr/bin/env bash
# Starts the app as its users do, under Robolectric (README, "Start the app"):
#   scripts/start.sh [urn-or-deep-link] [touch ...]
# APP_LOG=1 also prints the app's log; APP_DEFINES=<file> gives the event a second defines file (path from
# the repository root) whose defines replace the bundled ones, e.g. src/test/resources/defines/login.xml.
# APP_NOW=<yyyy-mm-ddThh:mm> sets the device's clock (UTC) before the app starts.
# e.g. scripts/start.sh urn:norbera:all:agenda:id:S101 "tap:Speakers" back
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
printf '%s\n' "$@" > target/start-args.txt
rm -rf target/screens
clock=()
if [ -n "${APP_NOW:-}" ]; then
    # the device's clock: libfaketime (Debian package faketime) in the app's process only
    preload=$(ls /usr/lib/*/faketime/libfaketime.so.1 2>/dev/null | head -1)
    [ -n "$preload" ] || { echo "APP_NOW needs the faketime package" >&2; exit 1; }
    clock=(-Dapp.preload="$preload" -Dapp.now="@${APP_NOW/T/ }:00")
fi
exec mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ${APP_LOG:+-Dapp.log=true} ${APP_DEFINES:+-Dapp.defines=$APP_DEFINES} "${clock[@]}"
