#!/usr/bin/env bash
# Starts the app as its users do, under Robolectric (README, "Start the app"):
#   scripts/start.sh [urn-or-deep-link] [touch ...]
# APP_LOG=1 also prints the app's log; APP_DEFINES=<file> gives the event a second defines file (path from
# the repository root) whose defines replace the bundled ones, e.g. src/test/resources/defines/login.xml.
# e.g. scripts/start.sh urn:norbera:all:agenda:id:S101 "tap:Speakers" back
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
printf '%s\n' "$@" > target/start-args.txt
rm -rf target/screens
exec mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false ${APP_LOG:+-Dapp.log=true} ${APP_DEFINES:+-Dapp.defines=$APP_DEFINES}
