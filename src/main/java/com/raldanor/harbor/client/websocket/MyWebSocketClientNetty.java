package com.raldanor.harbor.client.websocket;

import android.content.Context;
import android.os.Handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.raldanor.WebkeyApplication;
import com.raldanor.file.http.ConnectionArguments;
import com.raldanor.harbor.client.HRPCProto;
import com.raldanor.harbor.settings.HarborServerSettings;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.URI;

/**
 * Websocket client of the harbor: each binary frame holds one serialized HRPCProto.Message. TLS
 * trusts what the JDK's default trust store trusts. Events reach the listener on the main thread.
 */
public class MyWebSocketClientNetty {
    private static final String LOGTAG = "MyWebSocketClientNetty";
    private static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;
    private static final EventLoopGroup group = new NioEventLoopGroup(1, new DefaultThreadFactory("harbor-ws", true));

    private final ConnectionArguments connectionArguments;
    private final OnWebSocketEventListener listener;
    private final Handler mainHandler;
    private volatile Channel channel;
    private volatile boolean open = false;
    private boolean connecting = false;
    private boolean stopped = false;

    public MyWebSocketClientNetty(Context context, ConnectionArguments connectionArguments, OnWebSocketEventListener listener) {
        this.connectionArguments = connectionArguments;
        this.listener = listener;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public synchronized void connect() {
        stopped = false;
        if (connecting || channelIsOpen()) {
            return;
        }
        connecting = true;
        try {
            String host = connectionArguments.getHost();
            int port = connectionArguments.getPort();
            URI uri = new URI(connectionArguments.isSecure() ? "wss" : "ws", null, host, port,
                    HarborServerSettings.PATH_HARBOR_CONNECTION, null, null);
            SslContext sslContext = connectionArguments.isSecure()
                    ? SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build() : null;
            Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ChannelPipeline pipeline = ch.pipeline();
                            if (sslContext != null) {
                                pipeline.addLast(sslContext.newHandler(ch.alloc(), host, port));
                            }
                            pipeline.addLast(new HttpClientCodec(), new HttpObjectAggregator(65536),
                                    new WebSocketClientProtocolHandler(WebSocketClientHandshakerFactory.newHandshaker(
                                            uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), MAX_FRAME_SIZE)),
                                    new FrameHandler());
                        }
                    });
            ChannelFuture future = bootstrap.connect(host, port);
            channel = future.channel();
            future.addListener(f -> {
                if (!f.isSuccess()) {
                    WebkeyApplication.log(LOGTAG, "Connect failed: " + f.cause());
                    closed();
                }
            });
        } catch (Exception e) {
            WebkeyApplication.logE(LOGTAG, "Connect failed", e);
            closed();
        }
    }

    public synchronized void disconnect() {
        stopped = true;
        if (channel != null) {
            channel.close();
        }
    }

    public boolean channelIsOpen() {
        return open && channel != null && channel.isActive();
    }

    /**
     * Something outside the socket (e.g. a regained Firebase connection) says the network is back:
     * connect again unless the connection is up or was closed on purpose.
     */
    public synchronized void externalConnectTrigger() {
        if (!stopped) {
            connect();
        }
    }

    /**
     * @return the write's future, or null when the websocket is not open
     */
    public ChannelFuture writeAndFlush(HRPCProto.Message msg) {
        Channel ch = channel;
        if (!channelIsOpen()) {
            return null;
        }
        return ch.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(msg.toByteArray())));
    }

    private synchronized void closed() {
        boolean notify = connecting || open;
        connecting = false;
        open = false;
        if (notify) {
            mainHandler.post(listener::onClose);
        }
    }

    private class FrameHandler extends SimpleChannelInboundHandler<BinaryWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt == WebSocketClientProtocolHandler.ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
                synchronized (MyWebSocketClientNetty.this) {
                    connecting = false;
                    open = true;
                }
                mainHandler.post(listener::onOpen);
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) {
            try {
                HRPCProto.Message msg = HRPCProto.Message.parseFrom(ByteBufUtil.getBytes(frame.content()));
                mainHandler.post(() -> listener.onMessage(msg));
            } catch (InvalidProtocolBufferException e) {
                WebkeyApplication.logE(LOGTAG, "Invalid message", e);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            closed();
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            WebkeyApplication.logE(LOGTAG, "Websocket error", cause);
            ctx.close();
        }
    }
}
