// Stub server, file transfer part: stands in for the harbor's HTTP file transfer paths. PUT under
// PATH stores the body in memory under its path, GET returns it (404 when absent).
package stubserver;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileTransfer {
    public static final String PATH = "/filetransfer/";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    static FileTransfer register(StubServer server) {
        FileTransfer fileTransfer = new FileTransfer();
        server.route("PUT", PATH, fileTransfer::put);
        server.route("GET", PATH, fileTransfer::get);
        return fileTransfer;
    }

    /** The stored file at the path, or null. */
    public byte[] file(String path) {
        return files.get(path);
    }

    private FullHttpResponse put(FullHttpRequest request) {
        files.put(request.uri(), ByteBufUtil.getBytes(request.content()));
        System.out.println("file transfer: stored " + request.uri() + " (" + request.content().readableBytes() + " bytes)");
        return StubServer.text(HttpResponseStatus.CREATED, "");
    }

    private FullHttpResponse get(FullHttpRequest request) {
        byte[] data = files.get(request.uri());
        if (data == null) {
            return StubServer.text(HttpResponseStatus.NOT_FOUND, "no file " + request.uri());
        }
        System.out.println("file transfer: served " + request.uri());
        return StubServer.response(HttpResponseStatus.OK, "application/octet-stream", data);
    }
}
