/*
 * Builds a signed $0052 JSON message for a device event and publishes it on the ws_node topic once
 * per configured target tag. The event data is parsed as '|'-separated key=value pairs. For every
 * pair naming a .txt file, that file under crw.path's event folder is read, embedded in the
 * message and, by default, deleted. Failures are logged and the message is not retried.
 */
package com.syviren.crw.send;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.crw.utils.FileOperation;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.StringUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SendCmd0052 {

    private static final Log logger = LogFactory.getLog(SendCmd0052.class);

    @Autowired
    ProducerNode producerNode;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    @Autowired
    FileOperation fileOperation;

    @Value("${spring.application.name}")
    private String serviceName;

    @Value("${crw.path}")
    private String filePath;

    @Value("${crw.remove-profile:true}")
    private Boolean removeProfile;

    /**
     * Comma-separated list of tags. Blank entries are skipped when sending, and the others are
     * sent trimmed.
     */
    @Value("#{'${crw.target}'.split(',')}")
    private List<String> targetList;

    protected void send(String addr, Integer eventType, String data) {

        try {
            JSONObject _0052 = new JSONObject();
            _0052.put("cmd", "$0052");
            _0052.put("source", serviceName + "_" + instanceIdConfig.getInstanceId());

            //content holds dev, type and data, plus the text of every .txt file named in data
            JSONObject content = new JSONObject();
            content.put("dev", addr);
            content.put("type", eventType);
            content.put("data", data);

            //add file real content
            //judge file name format (file,path)
            Map<String,String> map = StringUtil.strToMap(data,"\\|","=");
            for(String key : map.keySet()){
                String path = "";
                String value = map.get(key);
                // The key is tested first, so when both key and value end in .txt the key is used
                // as the path.
                if(key.endsWith(".txt")){
                    path = key;
                }else if(value.endsWith(".txt")){
                    path = value ;
                }else{
                    continue;
                }
                String file = "";
                String baseDir = "";
                if(fileOperation.getOsType() == 0){
                    baseDir = filePath + "\\event";
                    file = baseDir + "\\"+path.replace("/","\\");
                }else {
                    baseDir = filePath + "/event";
                    file = baseDir + "/"+path.replace("\\","/");
                }
                // Paths that normalize outside the event folder are skipped without reading or
                // deleting; for example, ../c.txt becomes /crw/c.txt.
                if(!isInsideFolder(baseDir, file)){
                    logger.warn("skip file outside event folder: " + path);
                    continue;
                }
                String text = fileOperation.readToString(file);
                // With crw.remove-profile true, the default, the file is deleted after it has been
                // read.
                if(removeProfile){
                    fileOperation.delete(file);
                }

                content.put(path,text);
            }

            _0052.put("content", content);

            _0052.put("timestamp", System.currentTimeMillis());

            // The digest covers the message as serialized just before sign is added, including
            // timestamp, so sign is not part of its own input.
            _0052.put("sign", DigestUtils.md5Hex(_0052.toString()));

            sendToCenter(_0052.toString());
        } catch (Exception e) {
            logger.error("send 0052 fail.", e);
        }
    }

    private boolean isInsideFolder(String baseDir, String file) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(file).toAbsolutePath().normalize();
            // Both paths are made absolute and normalized before comparison, so .. segments are
            // resolved. The folder itself does not count as inside, and a path string the file
            // system rejects returns false.
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private void sendToCenter(String body) throws Exception {

        logger.debug(body);

        for(String target:targetList){
            if(StringUtils.isBlank(target.trim())){
                continue;
            }
            Message msg_obj = new Message("ws_node", target.trim(), CodeUtil.getMqCode(), body.getBytes());
            SendResult result = producerNode.send(msg_obj);

            // A failed status throws out of the loop, so later targets are not sent; send then
            // logs the error.
            if (!result.getSendStatus().equals(SendStatus.SEND_OK)) {
                throw new InheExceptionBase(ErrCode.CRW_MQ_SEND, ":0052");
            }
        }
    }
}
