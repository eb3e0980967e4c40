/*
 * Checks that a message is at most ten minutes old and carries content, then reads its sid, dev,
 * data and source fields. Every exception, including the timeout and a missing dev, is caught and
 * logged, so the method always returns "0".
 */
package com.syviren.crw.subscribe;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.exception.ErrCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd00B2 implements IMessageProcessorCmd {
    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd00B2.class);

    @Override
    public String process(JSONObject msgBody) {
        logger.debug(msgBody.toString());
        try {
            // A missing timestamp makes the unboxing throw, which is then logged by the same
            // catch.
            if (System.currentTimeMillis() - msgBody.getLong("timestamp") > 600000) {//大于10分钟
                throw new InheExceptionBase(ErrCode.CRW_CMD_TIMEOUT, "timeout.");
            }
            JSONObject content = msgBody.getJSONObject("content");
            if (content == null)
                throw new InheExceptionBase(ErrCode.CRW_CMD_CONTENT_NULL, "content is null.");
            content.getString("sid");
            content.getString("dev").replace("'", "");
            content.getString("data");
            msgBody.getString("source");
        } catch (Exception e) {
            logger.error("00B2:" + e.toString(), e);
        }
        return "0";
    }
}
