// Stub server (stands in for the harbor relay and the dashboard): an HTTP route.
package stubserver;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

public interface Route {
    FullHttpResponse handle(FullHttpRequest request) throws Exception;
}
