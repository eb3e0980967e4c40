/*
 * Runs device commands through a native protocol module. Commands queued per address in Redis
 * sorted sets are built into packets and sent, and their replies are decoded until the module
 * reports completion or failure; the outcome is then reported and the next queued command starts.
 * Sessions that wrap native modules are pooled in a free queue and indexed by address while a
 * command is active, and a Redis lock per address allows one command at a time. At startup it
 * picks a socket or JNA protocol proxy and starts background loops for file cleanup, scheduled
 * retries and a watchdog for stalled replies.
 */
package com.syviren.crw.session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.build.redis.InheRedisTemplate;
import com.syviren.build.utils.SpringUtil;
import com.syviren.crw.dlltools.IProxy;
import com.syviren.crw.dlltools.ProtocolMgrJnaProxy;
import com.syviren.crw.dlltools.ProtocolMgrSktProxy;
import com.syviren.crw.send.SendCmdProxy;
import com.syviren.crw.utils.FileOperation;
import com.syviren.exception.ErrCode;
import com.syviren.utils.DateUtil;
import com.syviren.utils.StringUtil;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class SessionManager implements ApplicationRunner {
    private final Logger logger = LoggerFactory.getLogger(SessionManager.class);

    /**
     * session管理
     */
    private final Map<String, Session> sessionMap = new ConcurrentHashMap<>();

    /**
     * 句柄管理
     */
    private final Queue<Session> freeSession = new ConcurrentLinkedQueue<>();

    /**
     * Assigned once in run(). Every native call goes through it, and createSession waits for it
     * through checkInit when a request arrives before startup has finished.
     */
    IProxy protocolMgrProxy = null;

    @Autowired
    SendCmdProxy sendCmdProxy;

    @Autowired
    InheRedisTemplate redisTemplate;

    @Autowired
    FileOperation fileOperation;

    @Autowired
    SessionTest sessionTest;

    @Value("${crw.client.enable:false}")
    Boolean clientMode;

    @Value("${crw.remove-profile:true}")
    Boolean removeProfile;

    @Value("#{'${crw.remove-profile-exclude:}'.split(',')}")
    List<String> excludes;

    @Value("${crw.event-process:true}")
    Boolean eventProcess;

    @Value("${crw.path}")
    private String filePath;

    /**
     * Result codes or exception texts, compared as strings, that cause the session's native module
     * to be freed and recreated. anlysizeEvent matches the numeric result; finishTask matches the
     * failure message.
     */
    @Value("#{'${crw.change-point-errs:}'.split(',')}")
    private List<String> errList;

    @Value("${crw.try-enable:false}")
    private Boolean tryEnable;

    /**
     * The last handle issued to a new module. It is only changed under this object's monitor in
     * createSession.
     */
    private Integer maxHandle = 0;

    /**
     * 校验协议层是否初始化完成
     */
    private void checkInit() throws InterruptedException {
        // Polls once a second, up to ten times, for run() to assign the proxy, so requests made
        // during startup wait instead of failing at once. If the proxy is still null afterwards,
        // an init error is raised.
        if(protocolMgrProxy == null){
            Integer times = 0;
            while(times < 10){
                times++;
                Thread.sleep(1000);
                if(protocolMgrProxy != null){
                    break;
                }
            }

            if(protocolMgrProxy == null) {
                throw new InheExceptionBase(ErrCode.CRW_INIT_PROTOCOL, "protocol init fail.");
            }
        }
    }

    /**
     * 申请句柄
     * @param addr
     * @param comInfo
     * @return
     */
    private Session createSession(String addr, String comInfo) throws Exception {
        // A free pooled session is reused together with its existing native module. A new module
        // is created only when the pool is empty.
        Session session = freeSession.poll();

        if (session == null) {
            checkInit();
            int handle;
            // The increment must be atomic because several threads can create sessions at once. At
            // Integer.MAX_VALUE the counter restarts, so the next handle is 1 rather than an
            // overflowed negative value.
            synchronized (this) {
                if (maxHandle == Integer.MAX_VALUE) {
                    maxHandle = 0;
                }
                handle = ++maxHandle;
            }

            session = new Session();
            session.setHandle(handle);

            logger.debug("create module start." + session.getHandle());
            session.setPointer(protocolMgrProxy.createModuleProxy(session.getHandle()));
            logger.debug("create module finished." + session.getHandle());
        }

        // Blank arguments leave whatever a reused session held before. Only a session with an
        // address enters the map; anlysizeEvent passes null and so gets an unmapped session.
        if (StringUtils.isNotBlank(comInfo))
            session.setComSrv(comInfo);
        if(StringUtils.isNotBlank(addr)) {
            session.setAddr(addr);
            sessionMap.put(addr, session);
        }
        return session;
    }

    /**
     * 获取会话
     * @param addr
     * @return
     */
    private Session getSession(String addr) {
        return sessionMap.get(addr);
    }

    /**
     * 释放会话
     * @param session
     */
    private void freeSession(Session session) {
        // A session with no native pointer, such as the temporary one createPacket builds for an
        // offline device, is dropped instead of pooled. The two-argument remove deletes the map
        // entry only while it still maps to this session.
        if (session == null || session.getPointer() == null)
            return;
        if (StringUtils.isNotBlank(session.getAddr()))
            sessionMap.remove(session.getAddr(), session);
        freeSession.offer(session);
    }

    /**
     * profile解析
     * @param type
     * @param fileName
     * @return
     */
    public String decodeFile(String type, String fileName, String fileText) throws Exception {

        String filePath = this.filePath;

        // The name is checked before the path is built, so no file is written outside the event
        // directory.
        checkEventFileName(fileName);

        // OS type 0 gets backslash separators; any other value gets forward slashes.
        if (fileOperation.getOsType() == 0)
            filePath += "\\event\\" + fileName;
        else
            filePath += "/event/" + fileName;

        fileOperation.writeFileContent(filePath, fileText);
        logger.debug("decode file start." + type + ";" + fileName);
        // The native decoder receives only the type and the bare name, and the same file is then
        // read back as the result. A negative result becomes the exception code.
        int result = protocolMgrProxy.decodeFileProxy(type, fileName);
        logger.debug("decode file end." + type + ";" + fileName);
        if (result >= 0) {
            return fileOperation.readToString(filePath);
        } else {
            throw new InheExceptionBase(result);
        }
    }

    private void checkEventFileName(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("invalid file name.");
        }
        // Example with base /data: eventDir is /data/event. "a.xml" resolves to /data/event/a.xml
        // and passes, "../a.xml" normalizes to /data/a.xml and is rejected, and "." equals
        // eventDir and is rejected. A null base resolves against the working directory.
        Path eventDir = Paths.get(this.filePath == null ? "" : this.filePath, "event").toAbsolutePath().normalize();
        Path target = eventDir.resolve(fileName).normalize();
        if (!target.startsWith(eventDir) || target.equals(eventDir)) {
            throw new IllegalArgumentException("invalid file name.");
        }
    }

    /**
     * ER分析
     * @param addr
     * @param data
     */
    public String anlysizeEvent(String addr, String dev, String data, Boolean send0052) {
        // With event processing disabled, the call does nothing and returns an empty string.
        if (!eventProcess) {
            logger.info("eventProcess is false.");
            return "";
        }

        Session session = null;
        String strData = "";
        try {
            // Borrows an unmapped pooled session for this call only. The finally block returns it
            // to the pool on every path.
            session = createSession(null, null);
            // The hex text is packed into a 4096-byte buffer. len passes in the input byte count
            // (for example "0A1B" gives 2) and is read back afterwards as the output length.
            byte[] OutBytes = StringUtil.hexStringToBytes(data, 4096);
            IntByReference len = new IntByReference(data.length() / 2);

            logger.debug(addr + " event start." + session.getHandle() + ";" + data);
            int result = protocolMgrProxy.anlysizeEventProxy(session.getPointer(), dev, addr, OutBytes, len);
            logger.debug(addr + " event finished." + session.getHandle() + ";" + data);
            if (result < 0) {
                // For listed error codes, the module is freed, its Pointer is zeroed and a new
                // module is created under the same handle. This keeps the pooled session from
                // carrying the failed module forward.
                if(errList.contains(result + "")) {
                    protocolMgrProxy.freeModuleProxy(session.getPointer());
                    Pointer.nativeValue(session.getPointer(), 0);
                    session.setPointer(protocolMgrProxy.createModuleProxy(session.getHandle()));
                }
                throw new InheExceptionBase(result, "anlysize event error.");
            }

            strData = new String(OutBytes, 0, len.getValue(), "UTF-8");

            // Optionally forwards the decoded event with its result code. A failure here is only
            // logged, and strData still holds the decoded text.
            if (send0052)
                sendCmdProxy.send0052("", result, strData);

        } catch (Throwable e) {
            // Errors are swallowed. The caller receives whatever strData held, which is an empty
            // string if decoding failed.
            logger.error("The event process fail." + e.toString(), e);
        } finally {
            if (session != null)
                freeSession(session);
        }

        return strData;
    }

    /**
     * 获取缓存任务并创建报文
     * @param addr
     */
    public void createPacket(String addr) {
        // Commands for each address are kept in a Redis sorted set under this key, and one entry
        // is read per call.
        String key = "CRW_CMD" + addr;
        List<String> cmds = new ArrayList<>(redisTemplate.zgetRev(key, 1L));
        // When no command is pending, the address's active session, if any, goes back to the pool
        // and leaves the map.
        if (cmds.size() == 0) {
            freeSession(getSession(addr));
            return;
        }

        // A per-address lock with a one-minute expiry. While it is held another command is in
        // flight, so this entry stays queued; finishTask deletes the lock before starting the next
        // command.
        if (!redisTemplate.setIfAbsent("TASK_LOCK" + addr, "", 1L, TimeUnit.MINUTES))
            return;

        String value = cmds.get(0);
        JSONObject cmdJson = JSON.parseObject(value);
        // The command is removed from the queue only after the lock is taken. It is not picked
        // again unless finishTask or execTryCmd queues it again.
        redisTemplate.zdelete(key, value);

        String comInfo = sessionTest.getComServer(addr);

        Session session = null;
        try {
            // An offline device gets a throwaway session with no native module, so the catch block
            // can report the failure through finishTask. freeSession never pools such a session.
            if (StringUtils.isBlank(comInfo)) {
                session = new Session();
                session.setAddr(addr);
                session.setLastCmd(value);
                session.setLastCmdTime(System.currentTimeMillis());
                session.setLastCmdRevTime(System.currentTimeMillis());
                throw new InheExceptionBase(ErrCode.CRW_DEV_OFFLINE);
            }

            session = getSession(addr);
            if (session == null) {
                session = createSession(addr, comInfo);
            }

            session.setLastCmd(value);
            // Setting the receive time when sending starts gives the checkTask watchdog a fresh
            // 60-second window.
            session.setLastCmdTime(System.currentTimeMillis());
            session.setLastCmdRevTime(System.currentTimeMillis());
            session.setScheme(cmdJson.getString("scheme"));
            logger.debug(session.getAddr() + " packet start." + session.getHandle() + ";" + cmdJson.getString("scheme") + ";" + cmdJson.getString("field") + ";" + cmdJson.getString("params"));
            byte[] OutBytes = new byte[4096];
            // A non-negative result is the packet length in OutBytes, and only that many bytes are
            // hex-encoded for sending.
            int result = protocolMgrProxy.createPacketProxy(session.getPointer(), cmdJson.getString("scheme"), session.getAddr(), cmdJson.getString("field"), cmdJson.getString("params"), OutBytes);
            logger.debug(session.getAddr() + " packet finished." + session.getHandle());
            session.setLastCmdPacketTime(System.currentTimeMillis());
            if (result < 0) {
                throw new InheExceptionBase(result);
            }

            String strCreatePacket = StringUtil.bytesToHexString(OutBytes, result);
            // Starts the record that analysizePacket extends with received frames and follow-up
            // frames.
            session.setPacket("S:" + strCreatePacket);
            sendCmdProxy.send00B3(addr, strCreatePacket, session.getComSrv());

        } catch (Exception e) {
            // A failure that happens before any session exists still reports through finishTask,
            // which needs the address and the command text.
            if (session == null) {
                session = new Session();
                session.setAddr(addr);
                session.setLastCmd(value);
            }
            finishTask(session, "F", e.toString(), e);
        }
    }

    /**
     * 组合成功的报文数据解析
     * @param addr
     * @param data
     */
    public void analysizePacket(String addr, String data) {
        Session session = null;
        try {
            // Replies are matched to the active session by address. Without a session the failure
            // is only logged.
            session = getSession(addr);
            if (session == null) {
                throw new InheExceptionBase(ErrCode.CRW_SESSION_NULL);
            }
            // Every reply resets the watchdog clock.
            session.setLastCmdRevTime(System.currentTimeMillis());
            byte[] OutBytes = StringUtil.hexStringToBytes(data, 4096);
            IntByReference len = new IntByReference(data.length() / 2);

            logger.debug(session.getAddr() + " packet_un start." + session.getHandle() + ";" + data);
            int result = protocolMgrProxy.analysizePacketProxy(session.getPointer(), session.getScheme(), session.getAddr(), OutBytes, len);
            logger.debug(session.getAddr() + " packet_un finished." + session.getHandle());

            session.setPacket(session.getPacket() + ",R:" + data);

            // Result 0 means the exchange is complete and the output is UTF-8 text. Result 1 means
            // the module built another frame to send, with its length in len. Any other value is
            // an error code.
            if (result == 0) {
                finishTask(session, "S", new String(OutBytes, 0, len.getValue(), "UTF-8"), null);
            } else if (result == 1) {
                String aData = StringUtil.bytesToHexString(OutBytes, len.getValue());
                session.setPacket(session.getPacket() + "\nS:" + aData);
                sendCmdProxy.send00B3(addr, aData, session.getComSrv());
            } else {
                throw new InheExceptionBase(result);
            }
        } catch (Exception e) {
            // A failure with an active session ends the task as failed, which also starts the next
            // queued command.
            if (session == null)
                logger.error(addr + " packet_un fail." + e.toString(), e);
            else
                finishTask(session, "F", e.toString(), e);
        }
    }

    /**
     * 任务完成
     * @param session
     * @param result
     * @param data
     * @param e
     */
    private void finishTask(Session session, String result, String data, Exception e) {

        // The lock is released first so that the createPacket call in the finally block can take
        // it for the next command.
        redisTemplate.delete("TASK_LOCK" + session.getAddr());
        String lastCmd = session.getLastCmd();
        JSONObject cmdJson = JSON.parseObject(lastCmd);

        String packet = session.getPacket();
        Long lastCmdTime = session.getLastCmdTime();
        Long lastCmdPacketTime = session.getLastCmdPacketTime();

        // The session's command fields are cleared before reporting so the session starts clean
        // when reused. The locals captured above keep the values for the report.
        session.setLastCmd("");
        session.setPacket("");
        session.setLastCmdTime(null);
        session.setLastCmdPacketTime(null);
        session.setLastCmdRevTime(null);

        // When the command text parses to null, this returns without reporting and without
        // starting the next command.
        if (cmdJson == null)
            return;

        try {
            String file_path = cmdJson.getString("file_path");
            // Deletes the profile file named by the command when removal is enabled.
            if (removeProfile && StringUtils.isNotBlank(file_path)) {
                fileOperation.delete(file_path);
            }

            if ("F".equals(result)) {
                // Here data is the exception text, matched against the configured list.
                if(errList.contains(data)){
                    logger.error("Execute fail." + data + "change module and try.");
                    protocolMgrProxy.freeModuleProxy(session.getPointer());
                    Pointer.nativeValue(session.getPointer(), 0);
                    session.setPointer(protocolMgrProxy.createModuleProxy(session.getHandle()));

                    Integer opTimes = cmdJson.getInteger("op_times");
                    // After a module swap, only a command with op_times 0 is queued again, and
                    // only once. Its new TTL is the number of milliseconds left until its expire
                    // time, for example 90000 when that time is 90 seconds away.
                    if(opTimes < 1){
                        cmdJson.put("op_times", opTimes + 1);
                        Long expire = DateUtil.stringToDate(cmdJson.getString("expire"), "yyyy-MM-dd HH:mm:ss").getTime() - new Date().getTime();
                        redisTemplate.zset("CRW_CMD" + session.getAddr(), cmdJson.toString(), cmdJson.getInteger("priority"), expire, TimeUnit.MILLISECONDS);
                        return;
                    }
                }

                // A scheduled retry replaces the failure report. The report is sent only when no
                // retry applies.
                if (tryCmd(session, cmdJson)) {
                    return;
                }

                logger.error("execute fail." + data + ":" + lastCmd, e);
            }

            // Reports success or final failure with the original command fields, the packet record
            // and the captured timings.
            sendCmdProxy.send0061(cmdJson.getString("source"), cmdJson.getString("head"), cmdJson.getString("cmd"), cmdJson.getString("dev"),
                    result, data, packet, cmdJson.getLong("stime"), lastCmdTime, lastCmdPacketTime, cmdJson.getInteger("op_times"));
        } catch (Exception e1) {
            logger.error("The task execute fail." + e1.toString(), e1);
        } finally {
            // Runs even when reporting fails, so the queue keeps draining. When nothing is queued,
            // it releases the session.
            createPacket(session.getAddr());
        }
    }

    /**
     * 任务重执行逻辑
     * op_times < max_times
     * @param cmdJson
     * @return
     */
    private Boolean tryCmd(Session session, JSONObject cmdJson) {
        if (!tryEnable)
            return false;

        try {
            Integer op_times = cmdJson.getInteger("op_times");
            Integer max_times = cmdJson.getInteger("max_times");
            // Retries only while op_times is below max_times; for example, op_times 1 with
            // max_times 3 schedules another attempt.
            if (op_times < max_times) {
                Integer cycle = cmdJson.getInteger("cycle");
                // The due time is built into the key itself: with cycle 5 it is now plus five
                // minutes in epoch milliseconds, and a missing cycle makes the key due at once.
                // The key lives for expire_minutes minutes.
                Date nextTime = DateUtil.rollMinute(new Date(), cycle == null ? 0 : cycle);
                String key = "CRW_TRY_CMD," + nextTime.getTime() + ',' + session.getAddr();
                redisTemplate.set(key, cmdJson.toString(), cmdJson.getLong("expire_minutes"), TimeUnit.MINUTES);
                return true;
            }

            return false;
        } catch (Exception e) {
            logger.error("try the task fail:" + cmdJson.toString(), e);
            return false;
        }
    }

    /**
     * 任务重执行消息监听
     * 格式 CRW_TRY_CMD,时间戳,addr
     */
    private void execTryCmd() {
        Set<String> keys = redisTemplate.getStringKeys("CRW_TRY_CMD");
        for (String key : keys) {
            try {
                // temp[1] is the due time in milliseconds and temp[2] is the address. Keys that
                // are not yet due are skipped and kept.
                String temp[] = key.split(",");
                Long time = Long.parseLong(temp[1]);
                if (time > System.currentTimeMillis()) {
                    continue;
                }
                JSONObject cmdJson = JSON.parseObject(redisTemplate.getValue(key));
                if (cmdJson == null)
                    continue;

                //设置原任务值
                Integer priority = cmdJson.getInteger("priority");
                // Shrinks the remaining lifetime by the wait already spent (expire_minutes 30 with
                // cycle 5 gives 25) and counts the attempt before queuing the command again.
                Integer expire = cmdJson.getInteger("expire_minutes") - cmdJson.getIntValue("cycle");
                cmdJson.put("op_times", cmdJson.getInteger("op_times") + 1);
                cmdJson.put("expire_minutes", expire);
                redisTemplate.zset("CRW_CMD" + temp[2], cmdJson.toString(), priority, expire, TimeUnit.MINUTES);
                // Starts the command at once. If the address is busy, the lock check leaves it
                // queued for the next completion.
                createPacket(temp[2]);
                redisTemplate.delete(key);
            } catch (Exception e) {
                // A malformed or failing key is deleted so it is not retried on every pass.
                redisTemplate.delete(key);
                logger.error("try cmd fail.", e);
            }
        }
    }

    private void checkFile(){
        String pathEvent = "";
        String pathProfile = "";
        if (fileOperation.getOsType() == 0) {
            pathEvent = filePath + "\\event";
            pathProfile = filePath + "\\profile";
        } else {
            pathEvent = filePath + "/event";
            pathProfile  = filePath + "/profile";
        }
        // Both folders are swept with the same age argument and the same exclusion list.
        fileOperation.deleteAll(pathEvent, 3600, excludes);
        fileOperation.deleteAll(pathProfile, 3600, excludes);
    }

    private void checkTask() {
        Iterator<Map.Entry<String, Session>> entries = sessionMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Session> entry = entries.next();
            try {
                Session session = entry.getValue();
                // A session idle for 60 seconds or more is fed a fixed hex reply through
                // analysizePacket. The module's result for that reply decides how the stalled task
                // ends.
                if (System.currentTimeMillis() - session.getLastCmdRevTime() >= 60000) {
                    analysizePacket(session.getAddr(), "402D31363032");
                }
            } catch (Exception e) {
                logger.error("check task by session error." + e.toString(), e);
            }
        }
    }

    @Override
    public void run(ApplicationArguments args){

        // Client mode chooses the socket-based proxy, otherwise the JNA one. The proxy is
        // initialized before any loop starts.
        if(clientMode) {
            protocolMgrProxy = SpringUtil.getBean("protocolMgrSktProxy", ProtocolMgrSktProxy.class);
        }
        else {
            protocolMgrProxy = SpringUtil.getBean("protocolMgrJnaProxy", ProtocolMgrJnaProxy.class);
        }

        protocolMgrProxy.initializeProxy();

        //执行删除文件任务
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Sweeps every ten minutes, sleeping first, while profile removal is enabled.
                while(removeProfile) {
                    try {
                        Thread.sleep(10 * 60 * 1000);
                        checkFile();
                    } catch (Exception e) {
                        logger.error("delete error." + e.toString(), e);
                    }
                }
            }
        });

        //启动任务重执行监听
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Checks for due retries every five seconds while retries are enabled.
                while(tryEnable) {
                    try {
                        Thread.sleep(5 * 1000);
                        execTryCmd();
                    } catch (Exception e) {
                        logger.error("execTryCmd error." + e.toString(), e);
                    }
                }
            }

        });


        //检查任务交易
        InheThreadPool.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The watchdog runs every ten seconds for the life of the application.
                while (true) {
                    try {
                        Thread.sleep(10000);
                        checkTask();
                    } catch (Exception e) {
                        logger.error("check task error." + e.toString(), e);
                    }
                }
            }
        });
    }
}
