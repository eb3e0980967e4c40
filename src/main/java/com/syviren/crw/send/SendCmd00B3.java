/*
 * Sends a signed $00B3 message carrying an address and data to one node over the ws_node topic,
 * but only after confirming the tag is listed among the inhe-iot-com nodes. The tag serves both as
 * the node name checked and as the MQ message tag.
 */
package com.syviren.crw.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.eureka.NodeUtil;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendCmd00B3{

	private static final Log logger = LogFactory.getLog(SendCmd00B3.class);

	@Autowired
	ProducerNode producerNode;

	@Autowired
	InstanceIdConfig instanceIdConfig;

	@Value("${spring.application.name}")
	private String serviceName;

	@Autowired
	NodeUtil nodeUtil;

	protected void send(String addr, String data, String tag) {

		try {
			//判断com是否存活
			List<String> nodeList = nodeUtil.getNodeList("inhe-iot-com");
			// An unlisted tag throws, which the catch below logs, so nothing is sent and the
			// caller is not told.
			if(!nodeList.contains(tag)) {
				throw new InheExceptionBase(ErrCode.CRW_COM_OFFLINE,tag+" is offline.");
			}

			JSONObject _00b3 = new JSONObject();
			_00b3.put("cmd", "$00B3");
			_00b3.put("source", serviceName+"_"+instanceIdConfig.getInstanceId());
			JSONObject content = new JSONObject();
			content.put("addr",addr);
			content.put("data",data);
			_00b3.put("content",content);

			_00b3.put("timestamp", System.currentTimeMillis());

			//签名
			_00b3.put("sign",DigestUtils.md5Hex(_00b3.toString()));

			String body = _00b3.toString();

			logger.debug(body);
			Message msg_obj = new Message("ws_node", tag, CodeUtil.getMqCode() , body.getBytes());
			SendResult result = producerNode.send(msg_obj);

			if (! result.getSendStatus().equals(SendStatus.SEND_OK)) {
				throw new InheExceptionBase(ErrCode.CRW_MQ_SEND,":00B3");
			}
		} catch (Exception e) {
			logger.error("send 00B3 fail.",e);
		}
	}
}
