// Stub server, visitor part: plays browser visitors through the harbor. It opens a visitor session
// on the device, sends the visitor's JSON messages, collects what the device sends back (the harbor
// log prints it), and asks the device for HTTP file transfers.
package stubserver;

import com.google.protobuf.ByteString;
import com.raldanor.harbor.client.HRPCProto;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Visitors {
    private final Harbor harbor;
    private final Map<String, BlockingQueue<byte[]>> received = new ConcurrentHashMap<>();

    private Visitors(Harbor harbor) {
        this.harbor = harbor;
    }

    static Visitors register(StubServer server) {
        Visitors visitors = new Visitors(server.harbor());
        server.harbor().addListener((device, msg) -> {
            if (msg.getType() == HRPCProto.Message.Type.TRANSPORT) {
                visitors.queue(msg.getTransport().getRemoteaddress()).add(msg.getTransport().getData().toByteArray());
            }
        });
        server.command("visit", address -> visitors.open(address, "{\"browser\":\"console\"}"));
        server.command("say", arg -> visitors.send(arg.split("\\s+", 2)[0], arg.split("\\s+", 2)[1]));
        server.command("leave", visitors::close);
        server.command("upload", arg -> visitors.transferFile(true, arg.split("\\s+")[0], arg.split("\\s+")[1]));
        server.command("download", arg -> visitors.transferFile(false, arg.split("\\s+")[1], arg.split("\\s+")[0]));
        return visitors;
    }

    /** A visitor with this address and browser info JSON arrives at the device. */
    public boolean open(String remoteAddress, String browserInfo) {
        received.put(remoteAddress, new LinkedBlockingQueue<>());
        return visitorEvent(remoteAddress, HRPCProto.VisitorEvent.Event.CONNECTED, browserInfo);
    }

    public boolean send(String remoteAddress, String json) {
        HRPCProto.Transport transport = HRPCProto.Transport.newBuilder().setRemoteaddress(remoteAddress)
                .setData(ByteString.copyFrom(json, StandardCharsets.UTF_8)).build();
        return harbor.sendToDevice(message(HRPCProto.Message.Type.TRANSPORT).setTransport(transport).build());
    }

    /** The next data the device sent to this visitor, waiting up to the timeout; null if none. */
    public byte[] receive(String remoteAddress, long timeoutMillis) throws InterruptedException {
        return queue(remoteAddress).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean close(String remoteAddress) {
        return visitorEvent(remoteAddress, HRPCProto.VisitorEvent.Event.DISCONNECTED, "");
    }

    /**
     * Asks the device to upload its local file to, or download it from, remotePath of the file
     * transfer paths; the reply comes as a FILETRANSFER message with the returned id.
     */
    public String transferFile(boolean upload, String localPath, String remotePath) {
        String id = UUID.randomUUID().toString();
        HRPCProto.FileTransfer request = HRPCProto.FileTransfer.newBuilder().setId(id)
                .setDirection(upload ? HRPCProto.FileTransfer.Direction.UPLOAD : HRPCProto.FileTransfer.Direction.DOWNLOAD)
                .setLocalpath(localPath).setRemotepath(remotePath).build();
        harbor.sendToDevice(message(HRPCProto.Message.Type.FILETRANSFER).setFiletransfer(request).build());
        return id;
    }

    private boolean visitorEvent(String remoteAddress, HRPCProto.VisitorEvent.Event event, String browserInfo) {
        HRPCProto.VisitorEvent visitor = HRPCProto.VisitorEvent.newBuilder().setRemoteaddress(remoteAddress)
                .setEvent(event).setBrowserinfo(browserInfo).build();
        return harbor.sendToDevice(message(HRPCProto.Message.Type.VISITOR).setVisitor(visitor).build());
    }

    private BlockingQueue<byte[]> queue(String remoteAddress) {
        return received.computeIfAbsent(remoteAddress, a -> new LinkedBlockingQueue<>());
    }

    private static HRPCProto.Message.Builder message(HRPCProto.Message.Type type) {
        return HRPCProto.Message.newBuilder().setType(type);
    }
}
