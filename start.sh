#!/bin/sh
# Starts the backend replacement on this machine, then the app's launcher activity under Robolectric.
# Optional: sh start.sh ACCOUNT PASSWORD  (logs in on the login screen; the server's seed has 13800000001 / 123456)
cd "$(dirname "$0")"
mvn -B -q test-compile || exit 1
java -cp target/test-classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar stubserver.StubServer 8008 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=StartApp -Daccount="$1" -Dpassword="$2" -DtrimStackTrace=true -Dsurefire.useFile=false 2>&1 | grep -E '^(==|   \[|->|\[SMS\]|stub server)'
