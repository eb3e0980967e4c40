/*
 * Sends JSON requests over pooled TCP channels to the servers in crw.client.urls and matches each
 * reply to its caller by message ID. initClient must run first: it builds the server list and
 * per-server pools and starts the timeout loop. invokeWithSync registers a pending SocketMessage
 * in requestResidents, writes the request to a randomly chosen server and blocks until the message
 * completes. Completion comes either from putResponse, called by SocketClientHandler on the reply,
 * or from timeoutCheck once the deadline passes. Failures are returned as an object holding only
 * "code".
 */
package com.syviren.crw.socket;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.config.InheThreadPool;
import com.syviren.build.config.InstanceIdConfig;
import com.syviren.build.exception.InheExceptionBase;
import com.syviren.exception.ErrCode;
import com.syviren.utils.CodeUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.pool.AbstractChannelPoolMap;
import io.netty.channel.pool.ChannelPoolMap;
import io.netty.channel.pool.FixedChannelPool;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SocketClientPool {
    public static final Log logger = LogFactory.getLog(SocketClientPool.class);

    @Value("#{'${crw.client.urls}'.split(',')}")
    private List<String> urls;

    /**
     * Number of threads in the single event loop group shared by all server pools.
     */
    @Value("${crw.client.groupSize:5}")
    private int groupSize;

    /**
     * Maximum channels per server; acquire waits when all are in use.
     */
    @Value("${crw.client.maxPoolSize:10}")
    private int maxPoolSize;

    /**
     * Milliseconds a request may stay pending before timeoutCheck fails it.
     */
    @Value("${crw.client.timeout:3000}")
    private Long timeout;

    @Value("${spring.application.name}")
    private String serviceName;

    @Autowired
    InstanceIdConfig instanceIdConfig;

    /**
     * One FixedChannelPool per server address, created the first time that address is requested.
     */
    private ChannelPoolMap<InetSocketAddress, FixedChannelPool> poolMap = null;
    private List<InetSocketAddress> srvList = new ArrayList<>();
    /**
     * Pending requests keyed by message ID. Each value is {waitBegin, waitEnd, SocketMessage} in
     * that order, and putResponse and timeoutCheck read it by position, so the order must not
     * change.
     */
    private ConcurrentHashMap<String, Object[]> requestResidents = new ConcurrentHashMap<>();

    public void initClient() {
        try {
            Bootstrap bootstrap = new Bootstrap();
            EventLoopGroup loopGroup = new NioEventLoopGroup(groupSize);
            bootstrap.group(loopGroup)
                    .channel(NioSocketChannel.class)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.SO_KEEPALIVE, true);

            for (String url : urls) {
                String[] tmp = url.split(":");
                // createUnresolved leaves the host name unresolved until a channel connects.
                srvList.add(InetSocketAddress.createUnresolved(tmp[0], Integer.parseInt(tmp[1])));
            }

            poolMap = new AbstractChannelPoolMap<InetSocketAddress, FixedChannelPool>() {
                @Override
                protected FixedChannelPool newPool(InetSocketAddress key) {
                    // maxPoolSize caps the channels per server.
                    return new FixedChannelPool(bootstrap.remoteAddress(key), new SocketChannelPoolHandler(), maxPoolSize);
                }
            };
            InheThreadPool.threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    timeoutCheck();
                }
            });
        } catch (Exception ex) {
            logger.error(ex.toString());
        }
    }

    /**
     * Never throws. On success it returns the response's "Result" object. On failure it returns
     * {"code": n}, where n is the InheExceptionBase error code (timeout, negative remote code, bad
     * format, no server, lock) or CRW_UNKNOW for any other exception.
     */
    public JSONObject invokeWithSync(String cmd, JSONObject paramters) {
        JSONObject result = null;

        try {
            JSONObject request = new JSONObject();
            request.put("CMD", cmd);
            request.put("SRCADD", serviceName+"_"+instanceIdConfig.getInstanceId());
            request.put("ID", CodeUtil.getMessageId());
            request.put("Paramters", paramters);

            logger.debug("send :" + request.toString());

            SocketMessage message = invokeWithFuture(request);

            // Blocks with no limit of its own; the timeout comes only from timeoutCheck completing
            // the message.
            JSONObject response = (JSONObject) message.get();
            logger.debug("receive :" + response.toString());

            result = response.getJSONObject("Result");
        } catch (InheExceptionBase e1) {
            result = new JSONObject();
            result.put("code", e1.getErrorCode());
        } catch (Exception ex) {
            result = new JSONObject();
            result.put("code", ErrCode.CRW_UNKNOW);
        }
        return result;
    }

    /*
     * 向服务器请求，流水化操作，不等待回复处理
     */
    private SocketMessage invokeWithFuture(JSONObject request) throws Exception {
        SocketMessage message = new SocketMessage(request);

        //用请求ID登记等待中的消息，响应中带回相同的ID
        String requestId = request.getString("ID");

        long waitBegin = System.currentTimeMillis();
        // With timeout 3000 and waitBegin t, waitEnd is t+3000; since timeoutCheck polls every 100
        // ms, the failure arrives about 100 ms after that at the latest.
        long waitEnd = waitBegin + timeout;

        Object[] entry = new Object[3];
        int idx = 0;

        entry[idx++] = waitBegin;
        entry[idx++] = waitEnd;
        entry[idx++] = message;
        // Registered before the write, so even a very fast reply finds its entry.
        requestResidents.put(requestId, entry);

        write(request.toString() + "[$#]");
        return message;
    }

    /**
     * The channel goes back to the pool as soon as the write is queued, without waiting for the
     * reply; replies are matched by ID, not by channel, so other requests can use the channel in
     * the meantime.
     */
    private void write(String msg) throws Exception {
        //随机选择一个服务器地址
        InetSocketAddress address = srvList.get(new Random().nextInt(srvList.size()));
        FixedChannelPool pool = poolMap.get(address);
        //从连接池获取连接
        Channel channel = null;
        try {
            channel = pool.acquire().get();
            ChannelFuture writeFuture = channel.writeAndFlush(msg);

            writeFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (writeFuture.isSuccess()) {
                    }
                }
            });
        } finally {
            // If acquire throws, channel stays null and this exception replaces the original one,
            // so the caller sees CRW_SOCKET_NOSERVER.
            if (channel == null) {
                throw new InheExceptionBase(ErrCode.CRW_SOCKET_NOSERVER);
            }

            pool.release(channel);
        }
    }

    /**
     * Called from Netty threads and from timeoutCheck. Because remove is atomic, only the first of
     * a real reply and a timeout completes the message. A missing Result or code gives
     * CRW_SOCKET_FORMAT, a negative code becomes the error, and anything else hands the whole
     * response to the message.
     */
    public void putResponse(JSONObject response) {
        if (response == null) {
            logger.debug("The response is null.");
            return;
        }

        String requestId = response.getString("ID");
        Object[] entry = requestResidents.remove(requestId);

        if (null == entry) {
            // 重复响应、ID错误，或超时后才到达的响应
            logger.debug("Not found response receiver for requestId=" + requestId);
            return;
        }

        int idx = 0;
        idx++; // 跳过 waitBegin
        idx++; // 跳过 waitEnd
        // Index 2 holds the SocketMessage.
        SocketMessage message = (SocketMessage) entry[idx++];

        JSONObject result = response.getJSONObject("Result");
        if (result == null || result.getInteger("code") == null) {
            message.onRemotingException(ErrCode.CRW_SOCKET_FORMAT, "");
        } else if (result.getInteger("code") < 0) {
            message.onRemotingException(result.getInteger("code"), "");
        } else {
            message.handleResponse(response);
        }
    }

    /**
     * Runs forever on the shared pool, checking every 100 ms. An expired entry gets a timeout
     * response with its own ID, sent through putResponse so that it completes through the same
     * single remove as a real reply.
     */
    private void timeoutCheck() {
        do {
            try {
                Thread.sleep(100);
                for (String key : requestResidents.keySet()) {
                    Object[] entry = requestResidents.get(key);
                    int idx = 0;
                    idx++; // 跳过 waitBegin
                    // Index 1 holds waitEnd.
                    long waitEnd = (Long) entry[idx++];
                    if (waitEnd < System.currentTimeMillis()) {
                        JSONObject result = new JSONObject();
                        result.put("code", ErrCode.CRW_SOCKET_TIMEOUT);
                        JSONObject response = new JSONObject();
                        response.put("ID", key);
                        response.put("Result", result);
                        putResponse(response);
                    }
                }
            } catch (Exception e) {
                logger.error("timeout check error.", e);
            }

        } while (true);
    }
}
