#!/usr/bin/env bash
# Builds target/portal.war and runs it in Tomcat 11, in the foreground (Ctrl-C stops it).
set -e
cd "$(dirname "$0")"
tomcat=target/apache-tomcat-11.0.24
mvn -B -q package -DskipTests
[ -d "$tomcat" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.9.0:unpack \
  -Dartifact=org.apache.tomcat:tomcat:11.0.24:tar.gz -DoutputDirectory=target
cp target/portal.war "$tomcat/webapps/"
exec bash "$tomcat/bin/catalina.sh" run
