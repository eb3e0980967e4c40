#!/usr/bin/env bash
# Starts, on 127.0.0.1 and in the background, what crw meets in a local run:
#   real packages: Redis (6379), RocketMQ 5.2.0 name server (9876) and broker (10911),
#                  Eureka server (8761);
#   stand-ins:     the com node with its meters (9001), the protocol library
#                  <crw.path>/libProtocolMgr.so, the protocol server (9100).
# Logs and the broker's store go to stubs/run/, the pids to stubs/run/pids (stubs/stop.sh ends them).
# Needs crw's plain jar installed first: mvn -B install.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/run
crw_path=${CRW_PATH:-/tmp/crw}

if [ -s "$run/pids" ]; then
    echo "already started: run stubs/stop.sh first"
    exit 1
fi
mkdir -p "$run" "$crw_path/event" "$crw_path/profile"
rm -rf "$run/store" "$run/rocketmq"

echo "building"
gcc -shared -fPIC -o "$crw_path/libProtocolMgr.so" "$here/protocolmgr/ProtocolMgr.c"
mvn -B -q -f "$here/rocketmq/pom.xml" dependency:build-classpath -Dmdep.outputFile="$run/rocketmq.cp"
mvn -B -q -f "$here/pom.xml" package dependency:build-classpath -Dmdep.outputFile="$run/stubs.cp"
mvn -B -q -f "$here/eureka/pom.xml" package dependency:build-classpath -Dmdep.outputFile="$run/eureka.cp"
rocketmq_cp=$(cat "$run/rocketmq.cp")
stubs_cp="$here/target/classes:$(cat "$run/stubs.cp")"
eureka_cp="$here/eureka/target/classes:$(cat "$run/eureka.cp")"

# start <name> <command...>: runs it in the background, logging to run/<name>.log
start() {
    local name=$1
    shift
    nohup "$@" > "$run/$name.log" 2>&1 &
    echo $! >> "$run/pids"
}

# wait_for <name> <command>: waits up to 120 s for the command to succeed
wait_for() {
    for _ in $(seq 1 120); do
        if eval "$2" > /dev/null 2>&1; then
            echo "$1 is up"
            return 0
        fi
        sleep 1
    done
    echo "$1 did not come up: see $run/$1.log"
    "$here/stop.sh"
    exit 1
}

port_open() {
    (exec 3<> "/dev/tcp/127.0.0.1/$1") 2> /dev/null
}

if ! redis-cli ping > /dev/null 2>&1; then
    start redis redis-server --bind 127.0.0.1 --port 6379 --save "" --appendonly no
    wait_for redis "redis-cli ping"
fi

export ROCKETMQ_HOME=$run
rocketmq_java="java -Xmx512m -Duser.home=$run/rocketmq -cp $rocketmq_cp"
start namesrv $rocketmq_java -Drmq.logback.configurationFile=rmq.namesrv.logback.xml \
    org.apache.rocketmq.namesrv.NamesrvStartup
wait_for namesrv "port_open 9876"

cat > "$run/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=broker-a
brokerId=0
brokerIP1=127.0.0.1
namesrvAddr=127.0.0.1:9876
listenPort=10911
autoCreateTopicEnable=true
storePathRootDir=$run/store
storePathCommitLog=$run/store/commitlog
mappedFileSizeCommitLog=67108864
mappedFileSizeConsumeQueue=600000
diskMaxUsedSpaceRatio=98
CONF
start broker $rocketmq_java org.apache.rocketmq.broker.BrokerStartup -c "$run/broker.conf"
wait_for broker "port_open 10911"
wait_for topic "$here/mqadmin updateTopic -c DefaultCluster -t ws_node"

start eureka java -Xmx256m -cp "$eureka_cp" com.syviren.stubs.eureka.EurekaServer
wait_for eureka "curl -sf http://127.0.0.1:8761/eureka/apps"

start protocol java -Xmx128m -cp "$stubs_cp" com.syviren.stubs.protocol.ProtocolServer 9100 "$crw_path"
wait_for protocol "port_open 9100"

start com java -Xmx256m -cp "$stubs_cp" com.syviren.stubs.com.ComNode
wait_for com "curl -sf http://127.0.0.1:9001/online-list && curl -sf http://127.0.0.1:8761/eureka/apps/INHE-IOT-COM"

echo "local run is up; crw.path is $crw_path"
