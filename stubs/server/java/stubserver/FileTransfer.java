package stubserver;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the harbor's HTTP file transfer paths: PUT under PATH stores the body in memory
 * under its path, GET returns it (404 when absent).
 */
public final class FileTransfer {
    public static final String PATH = "/filetransfer/";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static FileTransfer register(StubServer server) {
        FileTransfer fileTransfer = new FileTransfer();
        server.route("PUT", PATH, fileTransfer::put);
        server.route("GET", PATH, fileTransfer::get);
        return fileTransfer;
    }

    /** The stored file at the path, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    private FullHttpResponse put(FullHttpRequest request) {
        files.put(request.uri(), ByteBufUtil.getBytes(request.content()));
        System.out.println("file transfer: stored " + request.uri() + " (" + request.content().readableBytes() + " bytes)");
        return response(HttpResponseStatus.CREATED, new byte[0]);
    }

    private FullHttpResponse get(FullHttpRequest request) {
        byte[] data = files.get(request.uri());
        if (data == null) {
            return response(HttpResponseStatus.NOT_FOUND, ("no file " + request.uri()).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("file transfer: served " + request.uri());
        return response(HttpResponseStatus.OK, data);
    }

    private static FullHttpResponse response(HttpResponseStatus status, byte[] body) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
        return response;
    }
}
