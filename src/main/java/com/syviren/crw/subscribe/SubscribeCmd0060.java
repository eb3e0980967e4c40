/*
 * Turns one subscribed command message into per-address command entries stored in Redis and starts
 * a packet for each address. process validates the message, calls foramtCmd to build one JSON
 * entry per element of content.cmds, then stores each entry in a sorted set keyed by "CRW_CMD"
 * plus the address, with its priority as the score and a minute TTL. foramtCmd validates each
 * command, may write an attached file through FileOperation, and works out the expiry. A command
 * that fails validation is left out of the result and answered with an "F" 0061 reply, while the
 * other commands still go through.
 */
package com.syviren.crw.subscribe;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.rocketmq.IMessageProcessorCmd;
import com.syviren.crw.send.SendCmdProxy;
import com.syviren.crw.session.SessionManager;
import com.syviren.crw.utils.FileOperation;
import com.syviren.exception.ErrCode;
import com.syviren.utils.DateUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SubscribeCmd0060 implements IMessageProcessorCmd {
    private final static Logger logger = LoggerFactory.getLogger(SubscribeCmd0060.class);
    @Autowired
    private InheRedisTemplate redisTemplate;
    @Autowired
    FileOperation fileOperation;
    @Autowired
    SendCmdProxy sendCmdProxy;
    @Autowired
    SessionManager sessionManager;
    /**
     * Upper bound on how many entries one address's sorted set may hold before new commands for it
     * are refused.
     */
    @Value("${crw.max-cmd-count}")
    private Long maxCmdCount;
    /**
     * Root directory under which command files are written, inside a type subdirectory.
     */
    @Value("${crw.path}")
    private String path;

    @Override
    public String process(JSONObject msgBody) {
        logger.debug(msgBody.toString());
        JSONObject content = msgBody.getJSONObject("content");
        String source = msgBody.getString("source");
        if (content == null)
            throw new InheExceptionBase(ErrCode.CRW_CMD_CONTENT_NULL, "content is null.");

        JSONArray cmdArray = foramtCmd(content, source);
        for (int i = 0; i < cmdArray.size(); i++) {
            JSONObject cmdRedis = cmdArray.getJSONObject(i);
            String addr = cmdRedis.getString("addr");
            Integer priority = cmdRedis.getInteger("priority");
            Long expire = cmdRedis.getLong("expire_minutes");
            // The size check runs before each insert, so if one command overflows, the commands
            // before it in the same message are already stored and the rest are not. The exception
            // stops processing of the remaining entries.
            if (redisTemplate.zsize("CRW_CMD" + addr) >= maxCmdCount)
                throw new InheExceptionBase(ErrCode.CRW_CMD_OVERFLOW, addr + " the number of instructions exceeds " + maxCmdCount);
            // expire_minutes is always set by foramtCmd, either as given or derived, so the TTL
            // here matches the "expire" timestamp kept in the entry.
            redisTemplate.zset("CRW_CMD" + addr, cmdRedis.toString(), priority, expire, TimeUnit.MINUTES);
            sessionManager.createPacket(addr);
        }
        return "0";
    }

    private JSONArray foramtCmd(final JSONObject content, final String source) {
        JSONArray cmdArray = new JSONArray();
        JSONObject cmdBase = new JSONObject();
        String dev = content.getString("dev");
        String con = content.getString("con");
        // The target address is con when it is non-empty, otherwise dev; for example, con "" and
        // dev "D1" gives addr "D1".
        String addr = dev;
        String scheme = content.getString("scheme");
        if (con != null && !"".equals(con))
            addr = con;
        cmdBase.put("con", con);
        cmdBase.put("dev", dev);
        cmdBase.put("addr", addr);
        cmdBase.put("scheme", scheme);
        cmdBase.put("ip", content.getString("ip"));
        cmdBase.put("port", content.getString("port"));
        JSONArray cmds = content.getJSONArray("cmds");
        for (int i = 0; i < cmds.size(); i++) {
            JSONObject cmd = cmds.getJSONObject(i);
            // each command gets its own copy of the shared fields
            JSONObject cmdRedis = (JSONObject) cmdBase.clone();
            try {
                // Each validation failure throws inside the try, so the catch below sends the
                // failure reply and moves on to the next command.
                if (StringUtils.isBlank(cmd.getString("field"))) {
                    throw new InheExceptionBase(ErrCode.CRW_FIELD_NOT);
                }
                if (StringUtils.isBlank(scheme)) {
                    throw new InheExceptionBase(ErrCode.CRW_DEVICEID_NOT);
                }
                if (StringUtils.isBlank(cmd.getString("params"))) {
                    throw new InheExceptionBase(ErrCode.CRW_PARAMS_NOT);
                }
                if (StringUtils.isBlank(addr)) {
                    throw new InheExceptionBase(ErrCode.CRW_ADDR_NOT);
                }
                String cmdCode = cmd.getString("cmd");
                Integer priority = cmd.getInteger("priority");
                cmdRedis.put("source", source);
                cmdRedis.put("head", cmd.getString("head"));
                cmdRedis.put("cmd", cmdCode);
                cmdRedis.put("field", cmd.getString("field"));
                cmdRedis.put("params", cmd.getString("params"));
                cmdRedis.put("cycle", cmd.getString("cycle"));
                cmdRedis.put("max_times", cmd.getString("max_times"));
                // Starts the execution counter at zero and stamps the creation time in epoch
                // milliseconds.
                cmdRedis.put("op_times", 0);
                cmdRedis.put("stime", (System.currentTimeMillis()));
                cmdRedis.put("priority", priority);
                String fileName = cmd.getString("file_name");
                if (StringUtils.isNotBlank(fileName)) {
                    // Exactly two segments select the directory: "firmware/a.bin" becomes
                    // firmware/a.bin, "a.bin" becomes profile/a.bin, and "x/y/z" keeps the whole
                    // name under profile.
                    String[] tmp = fileName.split("/");
                    String typePath = "profile";
                    if (tmp.length == 2) {
                        typePath = tmp[0];
                        fileName = tmp[1];
                    }
                    // Rejects any ".." segment in either part, so the written file cannot climb
                    // out of the type directory under path.
                    if (hasParentSegment(typePath) || hasParentSegment(fileName)) {
                        throw new IllegalArgumentException("invalid file_name: " + cmd.getString("file_name"));
                    }
                    String filePath = "";
                    if (fileOperation.getOsType() == 0)//Windows
                        filePath = path + "\\" + typePath + "\\" + fileName;
                    else
                        filePath = path + "/" + typePath + "/" + fileName;
                    fileOperation.writeFileContent(filePath, cmd.getString("file_text"));
                    cmdRedis.put("file_path", filePath);
                }
                //计算失效时间
                Integer expire = cmd.getInteger("expire");
                Integer max_times = cmd.getInteger("max_times");
                Integer cycle = cmd.getInteger("cycle");
                // When no positive expire is given, the lifetime is cycle times max_times plus 30
                // minutes, so cycle 5 and max_times 4 give 50. Missing values count as 0, which
                // gives 30, and a negative product is raised to 0 first.
                if (expire == null || expire <= 0) {
                    cycle = (cycle == null ? 0 : cycle);
                    max_times = (max_times == null ? 0 : max_times);
                    expire = cycle * max_times;//执行时间
                    expire = (expire < 0 ? 0 : expire) + 30;
                }
                // These overwrite the string values put earlier with the Integer values. When a
                // positive expire is supplied, a missing max_times or cycle is stored as null
                // rather than 0.
                cmdRedis.put("max_times", max_times);
                cmdRedis.put("cycle", cycle);
                cmdRedis.put("expire_minutes", expire);
                cmdRedis.put("expire", DateUtil.dateToString(DateUtil.rollMinute(new Date(), expire), "yyyy-MM-dd HH:mm:ss"));
                cmdArray.add(cmdRedis);
            } catch (Exception e) {
                logger.error("0060:" + e.toString(), e);
                // Reports the failure for this single command back to the source, with dev as the
                // device and the exception text as the reason.
                sendCmdProxy.send0061(source, cmd.getString("head"), cmd.getString("cmd"), content.getString("dev"), "F", e.toString(), "", System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis(), 1);
            }
        }
        return cmdArray;
    }

    /**
     * Splits on both forward and back slashes and trims each piece, so "a/ ../b" is caught, while
     * a segment such as "..." is not.
     */
    private static boolean hasParentSegment(final String name) {
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part.trim()))
                return true;
        }
        return false;
    }
}
