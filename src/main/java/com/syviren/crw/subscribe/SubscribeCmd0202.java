/*
 * Logs the message body and returns an empty string, unlike the sibling processors, which return
 * "0".
 */
package com.syviren.crw.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.rocketmq.IMessageProcessorCmd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0202 implements IMessageProcessorCmd {
    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0202.class);

    @Override
    public String process(JSONObject msgBody) {
        logger.debug(msgBody.toString());
        return "";
    }
}
