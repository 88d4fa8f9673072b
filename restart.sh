#!/bin/sh
# Restarts ZalmeRio started the README's way ("mvn exec:java" from this folder). RestartZalmeRioJob runs
# "sh restart.sh" here from within the program, so this script's parent is the program's JVM: it is stopped,
# and once it has ended (its ports free) the program is started again the same way, its output to
# target/restart.log.
exec >> target/restart.log 2>&1 < /dev/null
kill $PPID
while kill -0 $PPID 2>/dev/null; do sleep 1; done
exec mvn -q -B exec:java
