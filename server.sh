#!/usr/bin/env bash
# Fetches, configures, starts and stops the real WildFly server, on loopback.
set -e
cd "$(dirname "$0")"
V=39.0.1.Final
WF=target/wildfly-$V
case "$1" in
start)
	if [ ! -d $WF ]; then
		mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact=org.wildfly:wildfly-dist:$V:zip -DoutputDirectory=target
		unzip -q target/wildfly-dist-$V.zip -d target
		# The program needs the native management interface, which is off by default.
		$WF/bin/jboss-cli.sh --commands="embed-server,/socket-binding-group=standard-sockets/socket-binding=management-native:add(interface=management,port=9999),/core-service=management/management-interface=native-interface:add(sasl-authentication-factory=management-sasl-authentication,socket-binding=management-native),stop-embedded-server"
	fi
	# So started, the script passes a TERM on to the server: stop ends it by this PID.
	LAUNCH_JBOSS_IN_BACKGROUND=1 $WF/bin/standalone.sh > target/server.log 2>&1 &
	echo $! > target/server.pid
	for i in $(seq 120); do
		grep -q WFLYSRV0025 target/server.log && exit 0
		sleep 1
	done
	echo "No boot: see target/server.log" >&2
	"$0" stop
	exit 1;;
stop)
	PID=$(cat target/server.pid)
	kill $PID
	while kill -0 $PID 2>/dev/null; do sleep 1; done
	rm target/server.pid;;
esac
