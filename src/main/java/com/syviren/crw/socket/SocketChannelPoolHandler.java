/*
 * Sets up each new pooled socket channel with a pipeline that encodes outgoing strings, splits
 * incoming bytes into frames at the "[$#]" delimiter (at most 65535 bytes per frame) and passes
 * each frame to SocketClientHandler. When a channel is released, an empty buffer is written and
 * flushed.
 */
package com.syviren.crw.socket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.pool.ChannelPoolHandler;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketChannelPoolHandler implements ChannelPoolHandler {

    public static final Log logger = LogFactory.getLog(SocketChannelPoolHandler.class);

    public void channelReleased(Channel ch) throws Exception {
        //释放之后，写入一个空包
        ch.writeAndFlush(Unpooled.EMPTY_BUFFER);
    }

    public void channelAcquired(Channel ch) throws Exception {
    }

    public void channelCreated(Channel ch) throws Exception {
        ch.pipeline().addLast(new StringEncoder()); //这里处理出站数据
        // Must match the suffix that SocketClientPool appends to every request; the literal four
        // characters are the delimiter, not a pattern.
        ByteBuf delimiter = Unpooled.copiedBuffer("[$#]".getBytes());
        ch.pipeline().addLast(new DelimiterBasedFrameDecoder(65535, delimiter));// 处理入站数据
        ch.pipeline().addLast(new SocketClientHandler()); // 处理返回数据
    }
}
