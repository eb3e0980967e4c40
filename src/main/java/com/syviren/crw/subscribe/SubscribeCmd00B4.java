/*
 * Passes a device packet's address and raw data to SessionManager.analysizePacket after two
 * guards. A message older than ten minutes is rejected, and so is a message without content. Both
 * guards throw to the caller instead of logging.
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

@Service
public class SubscribeCmd00B4 implements IMessageProcessorCmd {
    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd00B4.class);
    @Autowired
    SessionManager sessionManager;

    @Override
    public String process(JSONObject msgBody) {
        logger.debug(msgBody.toString());
        // 600000 milliseconds is ten minutes. A missing timestamp makes this unboxing throw a
        // NullPointerException.
        if (System.currentTimeMillis() - msgBody.getLong("timestamp") > 600000) {//大于10分钟
            throw new InheExceptionBase(ErrCode.CRW_CMD_TIMEOUT, "timeout.");
        }
        //content部分转交session处理
        JSONObject content = msgBody.getJSONObject("content");
        if (content == null)
            throw new InheExceptionBase(ErrCode.CRW_CMD_CONTENT_NULL, "content is null.");
        String addr = content.getString("addr");
        String data = content.getString("data");
        sessionManager.analysizePacket(addr, data);
        return "0";
    }
}
