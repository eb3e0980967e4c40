package com.syviren.build.rocketmq;

import com.alibaba.fastjson.JSONObject;

/**
 * 消息处理: 消费者把 cmd 为 "$XXXX" 的消息交给名为 "subscribeCmdXXXX" 的实现。
 */
public interface IMessageProcessorCmd {

    String process(JSONObject msgBody);
}
