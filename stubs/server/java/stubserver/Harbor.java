// Stub server, harbor part: stands in for the harbor relay. Registers devices (fleet id + RSA public
// key -> new authentication id), checks their JWT login against the stored key, keeps their device
// infos, and sends them playbooks, remote methods, remote auth replies and visitor traffic.
package stubserver;

import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.raldanor.harbor.client.HRPCProto;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.util.AttributeKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class Harbor {
    public static final String PATH = "/_harborws";
    public static final int DEVICE_LIMIT_EXCEEDED = 1;
    public static final int AUTH_FAILED = 2;
    private static final AttributeKey<Device> DEVICE = AttributeKey.valueOf("harborDevice");

    /**
     * A registered device; channel is set while it is logged in.
     */
    public static final class Device {
        public final String authenticationId;
        public final String fleetId;
        public final String serial;
        public final PublicKey publicKey;
        public volatile HRPCProto.DeviceInfo deviceInfo;
        volatile Channel channel;

        Device(String authenticationId, String fleetId, String serial, PublicKey publicKey) {
            this.authenticationId = authenticationId;
            this.fleetId = fleetId;
            this.serial = serial;
            this.publicKey = publicKey;
        }

        public boolean isOnline() {
            Channel ch = channel;
            return ch != null && ch.isActive();
        }
    }

    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<Device, HRPCProto.Message>> listeners = new CopyOnWriteArrayList<>();
    private final List<HRPCProto.Message> received = new ArrayList<>();
    private volatile Predicate<String> fleetCheck = fleetId -> !fleetId.isEmpty();
    private volatile ToIntFunction<String> deviceLimit = fleetId -> Integer.MAX_VALUE;
    private volatile Consumer<String> log = line -> { };
    private volatile Device lastDevice;

    Harbor() {
    }

    void register(StubServer server) {
        server.command("devices", arg -> devices.forEach(d -> log.accept(describe(d))));
        server.command("playbook", file -> pushPlaybook(read(file)));
        server.command("method", arg -> {
            String[] parts = arg.split("\\s+", 2);
            callRemoteMethod(UUID.randomUUID().toString(), parts[0], parts.length > 1 ? parts[1] : "{}");
        });
        server.command("remoteauth", arg -> replyRemoteAuth(!arg.startsWith("n")));
        server.command("drop", arg -> disconnectDevices());
    }

    /**
     * Which fleet ids registration accepts (default: any non-empty one).
     */
    public void setFleetCheck(Predicate<String> fleetCheck) {
        this.fleetCheck = fleetCheck;
    }

    /**
     * How many devices of a fleet may log in (default: no limit); later registrations fail with
     * DEVICE_LIMIT_EXCEEDED.
     */
    public void setDeviceLimit(ToIntFunction<String> deviceLimit) {
        this.deviceLimit = deviceLimit;
    }

    public void setLog(Consumer<String> log) {
        this.log = log;
    }

    /**
     * Hears every message a device sends (device is null before login).
     */
    public void addListener(BiConsumer<Device, HRPCProto.Message> listener) {
        listeners.add(listener);
    }

    public List<Device> devices() {
        return devices;
    }

    public Device device(String authenticationId) {
        for (Device device : devices) {
            if (device.authenticationId.equals(authenticationId)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Sends to the device that logged in last; false when it is not online.
     */
    public boolean sendToDevice(HRPCProto.Message msg) {
        Device device = lastDevice;
        return device != null && send(device, msg);
    }

    public boolean send(Device device, HRPCProto.Message msg) {
        Channel ch = device.channel;
        if (ch == null || !ch.isActive()) {
            return false;
        }
        ch.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(msg.toByteArray())));
        return true;
    }

    public boolean pushPlaybook(String playbookJson) {
        return sendToDevice(message(HRPCProto.Message.Type.CONFIGURATION).setPlaybook(playbookJson).build());
    }

    public boolean callRemoteMethod(String id, String name, String arguments) {
        HRPCProto.RemoteMethod method = HRPCProto.RemoteMethod.newBuilder().setId(id).setName(name).setArguments(arguments).build();
        return sendToDevice(message(HRPCProto.Message.Type.REMOTEMETHOD).setRemotemethod(method).build());
    }

    public boolean replyRemoteAuth(boolean success) {
        HRPCProto.RemoteAuth reply = HRPCProto.RemoteAuth.newBuilder().setSuccess(success).build();
        return sendToDevice(message(HRPCProto.Message.Type.REMOTEAUTH).setRemoteauth(reply).build());
    }

    public void disconnectDevices() {
        for (Device device : devices) {
            Channel ch = device.channel;
            if (ch != null) {
                ch.close();
            }
        }
    }

    /**
     * Takes the first message of this type received since the last clear, or null. Robolectric
     * tests call it in their wait loop, which also runs the main looper.
     */
    public HRPCProto.Message take(HRPCProto.Message.Type type) {
        synchronized (received) {
            for (HRPCProto.Message msg : received) {
                if (msg.getType() == type) {
                    received.remove(msg);
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Like take, waiting up to the timeout for the message.
     */
    public HRPCProto.Message await(HRPCProto.Message.Type type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            HRPCProto.Message msg;
            while ((msg = take(type)) == null && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return msg;
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    ChannelHandler frameHandler() {
        return new FrameHandler();
    }

    @ChannelHandler.Sharable
    private class FrameHandler extends SimpleChannelInboundHandler<BinaryWebSocketFrame> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, BinaryWebSocketFrame frame) throws Exception {
            HRPCProto.Message msg = HRPCProto.Message.parseFrom(ByteBufUtil.getBytes(frame.content()));
            Channel ch = ctx.channel();
            switch (msg.getType()) {
                case SIGNEDREGREQUEST:
                    ch.writeAndFlush(frame(registration(msg.getSignedregrequest())));
                    break;
                case SIGNEDAUTHREQUEST:
                    ch.writeAndFlush(frame(login(ch, msg.getSignedauthrequest())));
                    break;
                case DEVICEINFOS:
                    Device device = ch.attr(DEVICE).get();
                    if (device != null) {
                        device.deviceInfo = msg.getDeviceinfos();
                        log.accept("device infos of " + device.authenticationId + ": " + msg.getDeviceinfos().toString().replace('\n', ' '));
                    }
                    break;
                default:
                    log.accept("from " + name(ch) + ": " + msg.getType() + " " + shortText(msg));
            }
            synchronized (received) {
                received.add(msg);
                received.notifyAll();
            }
            for (BiConsumer<Device, HRPCProto.Message> listener : listeners) {
                listener.accept(ch.attr(DEVICE).get(), msg);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            Device device = ctx.channel().attr(DEVICE).get();
            if (device != null && device.channel == ctx.channel()) {
                device.channel = null;
                log.accept("device " + device.authenticationId + " disconnected");
            }
            super.channelInactive(ctx);
        }
    }

    private HRPCProto.Message registration(HRPCProto.SignedRegRequest request) {
        HRPCProto.SignedRegResponse.Builder response = HRPCProto.SignedRegResponse.newBuilder();
        try {
            if (fleetCheck.test(request.getFleetid())) {
                Device device = new Device(UUID.randomUUID().toString(), request.getFleetid(), request.getSerial(),
                        publicKey(request.getPublickey()));
                devices.add(device);
                response.setSuccess(true).setAuthenticationid(device.authenticationId);
                log.accept("registered " + describe(device));
            } else {
                log.accept("registration refused: unknown fleet " + request.getFleetid());
            }
        } catch (Exception e) {
            log.accept("registration refused: " + e);
        }
        return message(HRPCProto.Message.Type.SIGNEDREGRESPONSE).setSignedregresponse(response).build();
    }

    private HRPCProto.Message login(Channel ch, HRPCProto.SignedAuthRequest request) {
        HRPCProto.SignedAuthResponse.Builder response = HRPCProto.SignedAuthResponse.newBuilder();
        Device device = null;
        try {
            String jwt = request.getJwt();
            // The claim names the key to verify the token with.
            String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            device = device(JsonParser.parseString(payload).getAsJsonObject().get("authenticationid").getAsString());
            if (device != null) {
                Claims claims = Jwts.parser().verifyWith(device.publicKey).build().parseSignedClaims(jwt).getPayload();
                if (!device.authenticationId.equals(claims.get("authenticationid", String.class))) {
                    device = null;
                }
            }
        } catch (Exception e) {
            log.accept("login refused: " + e);
            device = null;
        }
        if (device == null) {
            response.setErrorcode(AUTH_FAILED);
            log.accept("login failed");
        } else if (indexInFleet(device) >= deviceLimit.applyAsInt(device.fleetId)) {
            response.setErrorcode(DEVICE_LIMIT_EXCEEDED);
            log.accept("login refused, device limit of fleet " + device.fleetId + ": " + device.authenticationId);
        } else {
            response.setSuccess(true);
            ch.attr(DEVICE).set(device);
            device.channel = ch;
            lastDevice = device;
            log.accept("logged in " + device.authenticationId);
        }
        return message(HRPCProto.Message.Type.SIGNEDAUTHRESPONSE).setSignedauthresponse(response).build();
    }

    private int indexInFleet(Device device) {
        int index = 0;
        for (Device d : devices) {
            if (d == device) {
                return index;
            }
            if (d.fleetId.equals(device.fleetId)) {
                index++;
            }
        }
        return index;
    }

    private static PublicKey publicKey(ByteString encoded) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded.toByteArray()));
    }

    private static HRPCProto.Message.Builder message(HRPCProto.Message.Type type) {
        return HRPCProto.Message.newBuilder().setType(type);
    }

    private static BinaryWebSocketFrame frame(HRPCProto.Message msg) {
        return new BinaryWebSocketFrame(Unpooled.wrappedBuffer(msg.toByteArray()));
    }

    private static String name(Channel ch) {
        Device device = ch.attr(DEVICE).get();
        return device == null ? "unknown device" : device.authenticationId;
    }

    private static String describe(Device device) {
        return "device " + device.authenticationId + " fleet=" + device.fleetId + " serial=" + device.serial
                + (device.isOnline() ? " online" : " offline");
    }

    private static String shortText(HRPCProto.Message msg) {
        String text = msg.toString().replace('\n', ' ');
        return text.length() > 300 ? text.substring(0, 300) + "..." : text;
    }

    private static String read(String file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
