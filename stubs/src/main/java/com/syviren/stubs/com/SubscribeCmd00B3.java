package com.syviren.stubs.com;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.utils.CodeUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in meters: a $00B3 {addr, data} for a meter this node holds is answered with a $00B4
 * {addr, data} to the $00B3's source; a meter answers a frame with the same frame (design.md).
 * A meter this node does not hold never answers.
 */
@Service
public class SubscribeCmd00B3 implements IMessageProcessorCmd {

    @Autowired
    ComNode comNode;

    @Autowired
    ProducerNode producerNode;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    @Value("${spring.application.name}")
    private String serviceName;

    @Override
    public String process(JSONObject msgBody) {
        JSONObject content = msgBody.getJSONObject("content");
        if (!comNode.holds(content.getString("addr"))) {
            return "";
        }
        JSONObject _00b4 = new JSONObject();
        _00b4.put("cmd", "$00B4");
        _00b4.put("source", serviceName + "_" + instanceIdConfig.getInstanceId());
        JSONObject answer = new JSONObject();
        answer.put("addr", content.getString("addr"));
        answer.put("data", content.getString("data"));
        _00b4.put("content", answer);
        _00b4.put("timestamp", System.currentTimeMillis());
        _00b4.put("sign", DigestUtils.md5Hex(_00b4.toString()));
        try {
            producerNode.send(new Message("ws_node", msgBody.getString("source"), CodeUtil.getMqCode(), _00b4.toString().getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException("send 00B4 fail.", e);
        }
        return "0";
    }
}
