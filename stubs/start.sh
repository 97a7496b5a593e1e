#!/usr/bin/env bash
# Stand-ins for BuildManager's outside world: builds the platform's tools (ddl2hbm, compiler-runner, jar-repack),
# starts the repository stand-in on 127.0.0.1 in the background and deploys the tools and the parent poms into it.
# Usage: bash stubs/start.sh [port]   (default 18081, the port of stubs/GlobalSettings.xml); stop: kill $(cat stubs/target/server.pid)
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-18081}
url=http://127.0.0.1:$port/repository/ibso
work=target
mvn="mvn -B -q"
rm -rf "$work" && mkdir -p "$work/classes" "$work/repository"

java RepoServer.java "$port" "$work/repository" > "$work/server.log" 2>&1 &
echo $! > "$work/server.pid"
for _ in $(seq 1 60); do (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 1; done

deploy() { # file pomFile-or-coordinates...
  $mvn org.apache.maven.plugins:maven-deploy-plugin:3.1.2:deploy-file -Durl="$url" -DrepositoryId=stub "$@"
}
for tool in ddl2hbm:Ddl2hbm compiler-runner:CompilerRunner jar-repack:JarRepack; do
  name=${tool%%:*} main=${tool##*:}
  mkdir -p "$work/classes/$name"
  javac -d "$work/classes/$name" tools/"$name"/*.java
  jar --create --file "$work/$name.jar" --main-class "$main" -C "$work/classes/$name" .
  deploy -Dfile="$work/$name.jar" -DgroupId=ibso -DartifactId="$name" -Dversion=1.0.0 -Dpackaging=jar
done
for parent in oracle:PROD-SNAPSHOT:2.60.1 oracle:DEV-SNAPSHOT:2.60.1 oracle:2.60.1:2.60.1 \
    dbi:PROD-SNAPSHOT:3.1.5 dbi:DEV-SNAPSHOT:3.1.5 dbi:3.1.5:3.1.5; do
  IFS=: read -r type version mca <<< "$parent"
  pom="$work/platform-parent-pom-$type-$version.pom"
  sed -e "s|@ARTIFACT@|platform-parent-pom-$type|; s|@VERSION@|$version|g; s|@MCA_VERSION@|$mca|; s|@REPO_URL@|$url|" \
    parent/platform-parent-pom.xml > "$pom"
  deploy -Dfile="$pom" -DpomFile="$pom"
done
echo "Repository stand-in: $url (pid $(cat "$work/server.pid"))"
