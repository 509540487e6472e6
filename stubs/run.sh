#!/usr/bin/env bash
# Stand-in for the school's CBT server (a test stub), NOT the real server.
# Compiles stubs/*.java into target/stub-classes and runs the stub in the foreground
# on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). Works from any directory.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stub-classes
javac -encoding UTF-8 -d target/stub-classes stubs/*.java
exec java -cp target/stub-classes CbtStubServer stubs/data-cbt.txt
