package com.syviren.build.rocketmq;

import com.syviren.build.config.InstanceIdConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 消息发送, 生产者组为本节点名。
 */
@Component
public class ProducerNode {

    private static final Log logger = LogFactory.getLog(ProducerNode.class);

    @Value("${rocketmq.name-server}")
    private String nameServer;

    @Value("${spring.application.name}")
    private String serviceName;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    private DefaultMQProducer producer;

    @PostConstruct
    public void start() {
        producer = new DefaultMQProducer(serviceName + "_" + instanceIdConfig.getInstanceId());
        producer.setNamesrvAddr(nameServer);
        try {
            producer.start();
        } catch (Exception e) {
            logger.error("start producer error.", e);
        }
    }

    public SendResult send(Message msg) throws Exception {
        return producer.send(msg);
    }

    @PreDestroy
    public void shutdown() {
        producer.shutdown();
    }
}
