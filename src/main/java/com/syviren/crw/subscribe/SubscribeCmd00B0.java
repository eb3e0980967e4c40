/*
 * Passes an event message's address, device and data to SessionManager.anlysizeEvent with the flag
 * set to true. Single quotes are stripped from the device value first. A missing content throws an
 * error code, and a missing dev fails at the replace call; neither exception is caught here.
 */
package com.syviren.crw.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.crw.session.SessionManager;
import com.syviren.exception.ErrCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 事件处理
 */
@Service
public class SubscribeCmd00B0 implements IMessageProcessorCmd {
    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd00B0.class);
    @Autowired
    SessionManager sessionManager;

    @Override
    public String process(JSONObject msgBody) {
        logger.debug(msgBody.toString());
        JSONObject content = msgBody.getJSONObject("content");
        if (content == null)
            throw new InheExceptionBase(ErrCode.CRW_CMD_CONTENT_NULL, "content is null.");
        String addr = content.getString("addr");
        String dev = content.getString("dev").replace("'", "");
        String data = content.getString("data");
        sessionManager.anlysizeEvent(addr, dev, data, true);
        return "0";
    }
}
