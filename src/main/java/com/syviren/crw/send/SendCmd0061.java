/*
 * Builds a signed $0061 JSON message reporting one command result and routes it by source. When
 * source differs from spring.application.name, it goes over MQ on topic ws_node with source as the
 * tag; otherwise it updates the stress-test tracker and is cached in Redis. When data names a .txt
 * profile file, its text is embedded as file_content and the file may be deleted. All failures are
 * logged, not thrown.
 */
package com.syviren.crw.send;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.ProducerNode;
import com.syviren.crw.session.SessionTest;
import com.syviren.crw.utils.FileOperation;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;
import com.syviren.utils.DateUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.TimeUnit;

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
public class SendCmd0061 {

    private static final Log logger = LogFactory.getLog(SendCmd0061.class);

    @Autowired
    ProducerNode producerNode;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    @Autowired
    FileOperation fileOperation;

    @Autowired
    private InheRedisTemplate redisTemplate;

    @Autowired
    SessionTest sessionTest;

    @Value("${spring.application.name}")
    private String serviceName;

    @Value("${crw.path}")
    private String filePath;

    @Value("${crw.out-packet:false}")
    private Boolean output;

    @Value("${crw.remove-profile:true}")
    private Boolean removeProfile;

    protected void send(String source, String head,String cmd,String dev,String result,String data,String packet,
                        Long stime,Long rtime,Long ptime,Integer opTimes) {

        try {
            JSONObject _0061 = new JSONObject();
            _0061.put("cmd", "$0061");
            _0061.put("source", serviceName + "_" + instanceIdConfig.getInstanceId());

            JSONArray content = new JSONArray();

            JSONObject rev = new JSONObject();
            rev.put("head", head);
            rev.put("cmd", cmd);
            rev.put("session","");
            rev.put("dev", dev);
            rev.put("result", result);
            rev.put("data", data);
            // The raw packet is included only when crw.out-packet is true; otherwise an empty
            // string is sent.
            rev.put("packet", output?packet:"");

            //add file real content as file_content
            if(data.endsWith(".txt") && data.contains("=")){
                // Takes the text after the first '=' up to any next '='. For example, data
                // "file=r1.txt" gives r1.txt and, with crw.path /crw and getOsType() not 0, the
                // file /crw/profile/r1.txt.
                String path = data.split("=")[1];
                String name = path;
                String text = null;
                String baseDir;
                if(fileOperation.getOsType() == 0){
                    baseDir = filePath + "\\profile";
                    path = baseDir + "\\"+path;
                }else{
                    baseDir = filePath + "/profile";
                    path = baseDir + "/"+path;
                }
                // Computed once so the same check decides both reading and deletion.
                boolean inside = isInsideFolder(baseDir, path);
                try{
                    if(!inside){
                        throw new IllegalArgumentException("file outside profile folder: " + name);
                    }
                    text = fileOperation.readToString(path);
                }catch(Exception e){
                    rev.put("result","F");
                    rev.put("data",e.toString());
                }

                // Deletion is attempted even when the read failed, but never for a path outside
                // the folder.
                if(removeProfile && inside){
                    fileOperation.delete(path);
                }

                rev.put("file_content",text);
            }

            // A null stime, rtime or ptime defaults to the moment of sending; etime below is
            // always the current time.
            stime = stime==null?System.currentTimeMillis():stime;
            rtime = rtime==null?System.currentTimeMillis():rtime;
            ptime = ptime==null?System.currentTimeMillis():ptime;

            rev.put("stime",DateUtil.dateToString(new Date(stime),"yyyy-MM-dd HH:mm:ss"));
            rev.put("rtime",DateUtil.dateToString(new Date(rtime),"yyyy-MM-dd HH:mm:ss"));
            rev.put("ptime",DateUtil.dateToString(new Date(ptime),"yyyy-MM-dd HH:mm:ss"));
            rev.put("etime",DateUtil.dateToString(new Date(),"yyyy-MM-dd HH:mm:ss"));

            rev.put("op_times",opTimes);

            content.add(rev);

            _0061.put("content", content);

            _0061.put("timestamp", System.currentTimeMillis());

            // The digest covers the serialized message, including timestamp, before sign is added.
            _0061.put("sign", DigestUtils.md5Hex(_0061.toString()));

            logger.debug(_0061.toString());


            // source is compared with the bare application name, whereas this message's own source
            // field appends the instance id.
            if(!serviceName.equals(source)){
                sendToCenter(_0061.toString(),source);  //只发送给发送节点
            }else{
                //每次执行更新一下压测中的值
                sessionTest.stressTestting(cmd,"S".equals(result));

                // Cached under CRW_CMD_DEBUG plus the command name for ten minutes.
                redisTemplate.set("CRW_CMD_DEBUG"+cmd, _0061.toString(),10L, TimeUnit.MINUTES);
            }
        } catch (Exception e) {
            logger.error("send 0061 fail.", e);
        }
    }

    /**
     * Same containment test as in SendCmd0052: normalized absolute paths, the folder itself
     * excluded, invalid paths rejected.
     */
    private boolean isInsideFolder(String baseDir, String file) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(file).toAbsolutePath().normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private void sendToCenter(String body,String tag) throws Exception {
        Message msg_obj = new Message("ws_node", tag, CodeUtil.getMqCode() , body.getBytes());
        SendResult result = producerNode.send(msg_obj);

        // A failed status throws, which send catches and logs.
        if (! result.getSendStatus().equals(SendStatus.SEND_OK)) {
            throw new InheExceptionBase(ErrCode.CRW_MQ_SEND,":0061");
        }
    }
}
