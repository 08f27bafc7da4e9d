#!/bin/sh
# Builds the app and starts it the way the phone would, under Robolectric (the host here), with the
# stand-in server beside it. Steps typed on standard input drive the screen (see stubs/host/standin/Start.java).
set -e
cd "$(dirname "$0")"
mvn -q test-compile </dev/null
exec java $(cat target/stand-in/start.args)$(cat target/test.classpath) standin.Start
