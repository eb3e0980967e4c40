package com.syviren.build.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.stereotype.Component;

/**
 * 节点实例ID: ip('.'换成'_') + "_" + 端口, 如 127_0_0_1_8080。
 * 节点名 = spring.application.name + "_" + 实例ID, 同时作为Eureka中的instance-id。
 */
@Component
public class InstanceIdConfig implements BeanPostProcessor {

    @Value("${eureka.instance.ip-address:127.0.0.1}")
    private String ip;

    @Value("${server.port:8080}")
    private String port;

    @Value("${spring.application.name}")
    private String serviceName;

    public String getInstanceId() {
        return ip.replace('.', '_') + "_" + port;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        if (bean instanceof EurekaInstanceConfigBean) {
            ((EurekaInstanceConfigBean) bean).setInstanceId(serviceName + "_" + getInstanceId());
        }
        return bean;
    }
}
