package com.syviren.build.eureka;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Component;

/**
 * 注册中心中的节点名: 服务名 + "_" + ip('.'换成'_') + "_" + 端口。
 */
@Component
public class NodeUtil {

    @Autowired
    DiscoveryClient discoveryClient;

    public List<String> getNodeList(String service) {
        return discoveryClient.getInstances(service).stream()
                .map(instance -> service + "_" + instance.getHost().replace('.', '_') + "_" + instance.getPort())
                .collect(Collectors.toList());
    }
}
