// Stub server, AWS part: stands in for Amazon Cognito identity (GetId, GetCredentialsForIdentity:
// an identity and temporary keys per pool) and for S3 GetObject, serving the files put under the
// folder -Dstub.s3 (default target/s3) as <bucket>/<key>, to requests signed with keys it handed out.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class S3Stub {
    private static final String JSON = "application/x-amz-json-1.1";
    private final Path root = Paths.get(System.getProperty("stub.s3", "target/s3"));
    private final Map<String, String> identityPools = new ConcurrentHashMap<>();
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();

    S3Stub(StubServer server) {
        server.route("POST", "/", this::cognito);
        server.route("GET", "/", this::getObject);
    }

    private FullHttpResponse cognito(FullHttpRequest request) {
        String target = String.valueOf(request.headers().get("X-Amz-Target"));
        JsonObject body = JsonParser.parseString(request.content().toString(StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (target.endsWith(".GetId")) {
            // Real Cognito identity ids carry the identity pool's own region and GetId fails for a
            // pool that does not exist; this stub always prefixes us-east-1 and accepts any pool
            // id.
            String identityId = "us-east-1:" + UUID.randomUUID();
            identityPools.put(identityId, body.get("IdentityPoolId").getAsString());
            answer.addProperty("IdentityId", identityId);
        } else if (target.endsWith(".GetCredentialsForIdentity") && identityPools.containsKey(body.get("IdentityId").getAsString())) {
            String accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            accessKeys.add(accessKey);
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", accessKey);
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            answer.add("Credentials", credentials);
            answer.add("IdentityId", body.get("IdentityId"));
        } else {
            answer.addProperty("__type", "ResourceNotFoundException");
            answer.addProperty("message", "unknown " + target);
            return StubServer.response(HttpResponseStatus.BAD_REQUEST, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.response(HttpResponseStatus.OK, JSON, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private FullHttpResponse getObject(FullHttpRequest request) throws Exception {
        String authorization = String.valueOf(request.headers().get(HttpHeaderNames.AUTHORIZATION));
        int credential = authorization.indexOf("Credential=");
        // Only the access key id after Credential= is checked; unlike S3, the signature, session
        // token and the credentials' Expiration are never verified.
        if (credential < 0 || !accessKeys.contains(authorization.substring(credential + 11, authorization.indexOf('/', credential)))) {
            return StubServer.text(HttpResponseStatus.FORBIDDEN, "AccessDenied");
        }
        // Virtual-hosted style names the bucket in the host, path style in the first path segment.
        String host = request.headers().get(HttpHeaderNames.HOST).replaceFirst(":.*", "");
        String path = QueryStringDecoder.decodeComponent(new QueryStringDecoder(request.uri()).path()).substring(1);
        if (host.contains(".s3")) {
            path = host.substring(0, host.indexOf(".s3")) + "/" + path;
        }
        Path file = root.resolve(path);
        if (!Files.isRegularFile(file)) {
            // Errors come back as plain text, where S3 answers with an XML error document.
            return StubServer.text(HttpResponseStatus.NOT_FOUND, "NoSuchKey");
        }
        byte[] data = Files.readAllBytes(file);
        FullHttpResponse response = StubServer.response(HttpResponseStatus.OK, "application/octet-stream", data);
        response.headers().set(HttpHeaderNames.ETAG, "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"");
        return response;
    }
}
