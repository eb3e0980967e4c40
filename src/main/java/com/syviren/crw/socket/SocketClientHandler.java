/*
 * Reads each inbound frame as text in the platform default charset, parses it as JSON and hands it
 * to SocketClientPool.putResponse, which completes the waiting request with the same ID.
 */
package com.syviren.crw.socket;

import com.alibaba.fastjson.JSONObject;
import com.syviren.build.utils.SpringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.Charset;

public class SocketClientHandler extends ChannelInboundHandlerAdapter {
    /**
     * Looked up by bean name on first read, because handler instances are created with new in
     * SocketChannelPoolHandler and not by Spring.
     */
    private SocketClientPool socketClientPool = null;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        String value = "";
        try {
            if (socketClientPool == null) {
                socketClientPool = SpringUtil.getBean("socketClientPool", SocketClientPool.class);
            }
            // A ByteBuf is consumed here and released in finally. Any other message is passed to
            // the next handler, which then owns it, so it is not released here.
            boolean release = true;
            try {
                if (msg instanceof ByteBuf) {
                    ByteBuf buffer = (ByteBuf) msg;
                    value = buffer.toString(Charset.defaultCharset()).trim();

                    socketClientPool.putResponse(JSONObject.parseObject(value));
                } else {
                    release = false;
                    ctx.fireChannelRead(msg);
                    // A null response is only logged by putResponse and completes nothing.
                    socketClientPool.putResponse(null);
                }
            } finally {
                if (release) {
                    ReferenceCountUtil.release(msg);
                }
            }
        } catch (Exception e) {
            System.out.println("*****************************************************************");
            System.out.println(e.toString());
            System.out.println("-----------------------------------------------------------------");
            System.out.println(value);
            System.out.println("*****************************************************************");
        }
    }
}
