package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.utils.SpringUtil;

import java.nio.charset.StandardCharsets;

import jakarta.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 消费 ws_node 中 tag 为本节点名的消息, 按 cmd 交给 "subscribeCmd" + cmd(去掉$) 的处理器。
 * 未知命令或处理异常只记日志, 消息照常确认。
 */
@Component
public class ConsumerNode implements ApplicationRunner {

    private static final Log logger = LogFactory.getLog(ConsumerNode.class);

    @Value("${rocketmq.name-server}")
    private String nameServer;

    @Value("${spring.application.name}")
    private String serviceName;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    private volatile DefaultMQPushConsumer consumer;

    /**
     * 名称服务或Broker不可达时启动失败, 记日志后每10秒重试。
     */
    @Override
    public void run(ApplicationArguments args) {
        String nodeName = serviceName + "_" + instanceIdConfig.getInstanceId();
        InheThreadPool.threadPool.submit(() -> {
            while (consumer == null) {
                DefaultMQPushConsumer pushConsumer = new DefaultMQPushConsumer(nodeName);
                try {
                    pushConsumer.setNamesrvAddr(nameServer);
                    pushConsumer.subscribe("ws_node", nodeName);
                    pushConsumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                        for (MessageExt msg : msgs) {
                            dispatch(new String(msg.getBody(), StandardCharsets.UTF_8));
                        }
                        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                    });
                    pushConsumer.start();
                    consumer = pushConsumer;
                } catch (Exception e) {
                    logger.error("start consumer error, retry in 10s." + e);
                    pushConsumer.shutdown();
                    Thread.sleep(10000);
                }
            }
            return null;
        });
    }

    private void dispatch(String body) {
        try {
            JSONObject msgBody = JSON.parseObject(body);
            String beanName = "subscribeCmd" + msgBody.getString("cmd").replace("$", "");
            SpringUtil.getBean(beanName, IMessageProcessorCmd.class).process(msgBody);
        } catch (Exception e) {
            logger.error("process message fail." + body, e);
        }
    }

    @PreDestroy
    public void shutdown() {
        if (consumer != null) {
            consumer.shutdown();
        }
    }
}
