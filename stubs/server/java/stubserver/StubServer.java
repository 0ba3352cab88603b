// Stub server: stands in for the servers the app talks to (harbor relay, dashboard, file
// transfer, S3), with TLS on one port of 127.0.0.1 (or -Dstub.address). Keystore from -Dstub.keystore and
// -Dstub.keystore.password. State is kept in memory.
package stubserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;

public final class StubServer {
    static final int MAX_CONTENT = 64 * 1024 * 1024;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> commands = new ConcurrentHashMap<>();
    private final Harbor harbor = new Harbor();
    private Visitors visitors;
    private FileTransfer fileTransfer;
    private final Dashboard dashboard = new Dashboard();
    private EventLoopGroup group;
    private Channel serverChannel;

    private StubServer() {
    }

    /**
     * Binds 127.0.0.1:port (or -Dstub.address) with TLS and returns when listening.
     */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer();
        server.harbor.register(server);
        server.visitors = Visitors.register(server);
        server.fileTransfer = FileTransfer.register(server);
        server.dashboard.register(server);
        new S3Stub(server);
        server.bind(port);
        return server;
    }

    public void stop() {
        harbor.disconnectDevices();
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Routes requests of this method whose path starts with the prefix; the longest prefix wins.
     */
    public void route(String method, String pathPrefix, Route route) {
        routes.put(method + " " + pathPrefix, route);
    }

    /**
     * A command of the standalone server's standard input: "name argument".
     */
    public void command(String name, Consumer<String> action) {
        commands.put(name, action);
    }

    public Harbor harbor() {
        return harbor;
    }

    public Visitors visitors() {
        return visitors;
    }

    public FileTransfer fileTransfer() {
        return fileTransfer;
    }

    public Dashboard dashboard() {
        return dashboard;
    }

    public static FullHttpResponse response(HttpResponseStatus status, String contentType, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        return response;
    }

    public static FullHttpResponse text(HttpResponseStatus status, String body) {
        return response(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        StubServer server = start(port);
        server.harbor.setLog(System.out::println);
        System.out.println("stub server listening on " + System.getProperty("stub.address", "127.0.0.1") + ":" + port + "; commands: " + server.commands.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            Consumer<String> command = server.commands.get(parts[0]);
            if (command == null) {
                System.out.println("commands: " + server.commands.keySet());
                continue;
            }
            try {
                command.accept(parts.length > 1 ? parts[1] : "");
            } catch (Exception e) {
                System.out.println(parts[0] + " failed: " + e);
            }
        }
        // Without standard input it serves until killed.
        server.serverChannel.closeFuture().sync();
    }

    private void bind(int port) throws Exception {
        char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stub.keystore")), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SslContext sslContext = SslContextBuilder.forServer(keyManagers).build();

        group = new NioEventLoopGroup(2, new DefaultThreadFactory("stubserver", true));
        serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(sslContext.newHandler(ch.alloc()), new HttpServerCodec(),
                                new HttpObjectAggregator(MAX_CONTENT),
                                new WebSocketServerProtocolHandler(Harbor.PATH, null, false, MAX_CONTENT),
                                new HttpHandler(), harbor.frameHandler());
                    }
                })
                .bind(System.getProperty("stub.address", "127.0.0.1"), port).sync().channel();
    }

    private Route find(String method, String path) {
        Route found = null;
        int length = -1;
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            String prefix = key.substring(key.indexOf(' ') + 1);
            if (key.startsWith(method + " ") && path.startsWith(prefix) && prefix.length() > length) {
                found = entry.getValue();
                length = prefix.length();
            }
        }
        return found;
    }

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            Route route = find(request.method().name(), new QueryStringDecoder(request.uri()).path());
            FullHttpResponse response;
            try {
                response = route == null ? text(HttpResponseStatus.NOT_FOUND, "not found") : route.handle(request);
            } catch (Exception e) {
                response = text(HttpResponseStatus.INTERNAL_SERVER_ERROR, String.valueOf(e));
            }
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            HttpUtil.setContentLength(response, response.content().readableBytes());
            HttpUtil.setKeepAlive(response, keepAlive);
            if (keepAlive) {
                ctx.writeAndFlush(response);
            } else {
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }
        }
    }
}
