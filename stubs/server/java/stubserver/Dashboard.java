// Stub server, dashboard part: stands in for the dashboard REST service. Accounts (sign up, log in),
// fleets with their subscription, pairing PINs it issues, and the devices its harbor part registered,
// which a device lists with its harbor JWT. Registration and login on the harbor follow the fleets
// and device limits kept here. All in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.Jwts;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Dashboard {
    /** Path of HarborAuthSettings.getWebkeyAddress() (string wk_dashboard_url). */
    public static final String PATH = "/dashboard/";
    /** The fleet the app registers with when it has none of its own (HarborAuthSettings). */
    public static final String DEFAULT_FLEET = "YOUR_DEFAULT_FLEET_ID";
    public static final String FREE_PLAN = "free";
    public static final int FREE_DEVICES = 10;

    private static final class Fleet {
        volatile String plan = FREE_PLAN;
        volatile int maxDevices = FREE_DEVICES;
        volatile String status = "active";
    }

    private static final class Account {
        final String pwd;
        final String fleetId;

        Account(String pwd, String fleetId) {
            this.pwd = pwd;
            this.fleetId = fleetId;
        }
    }

    private final Map<String, Fleet> fleets = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private Harbor harbor;

    Dashboard() {
        fleets.put(DEFAULT_FLEET, new Fleet());
    }

    void register(StubServer server) {
        harbor = server.harbor();
        harbor.setFleetCheck(this::knowsFleet);
        harbor.setDeviceLimit(fleetId -> knowsFleet(fleetId) ? fleets.get(fleetId).maxDevices : 0);
        server.route("POST", PATH + "signup", this::signUp);
        server.route("POST", PATH + "login", this::login);
        server.route("POST", PATH + "pairing", this::pairing);
        server.route("GET", PATH + "devices", this::devices);
        server.route("GET", PATH + "subscription", this::subscription);
        server.command("pin", fleetId -> System.out.println("PIN " + issuePin(fleetId.isEmpty() ? DEFAULT_FLEET : fleetId)));
        server.command("plan", arg -> {
            // plan FLEET NAME MAXDEVICES STATUS
            String[] parts = arg.split("\\s+");
            setPlan(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3]);
        });
    }

    public boolean knowsFleet(String fleetId) {
        return fleets.containsKey(fleetId);
    }

    /**
     * A one-time PIN that pairs a device with this fleet.
     */
    public String issuePin(String fleetId) {
        if (!knowsFleet(fleetId)) {
            throw new IllegalArgumentException("unknown fleet " + fleetId);
        }
        String pin;
        do {
            pin = String.format("%06d", random.nextInt(1000000));
        } while (pins.putIfAbsent(pin, fleetId) != null);
        return pin;
    }

    public void setPlan(String fleetId, String plan, int maxDevices, String status) {
        Fleet fleet = fleets.get(fleetId);
        fleet.plan = plan;
        fleet.maxDevices = maxDevices;
        fleet.status = status;
    }

    private FullHttpResponse signUp(FullHttpRequest request) {
        JsonObject body = body(request);
        String nick = string(body, "nick");
        String pwd = string(body, "pwd");
        if (nick.isEmpty() || pwd.isEmpty()) {
            return error(HttpResponseStatus.BAD_REQUEST, "address and password are required");
        }
        String fleetId = UUID.randomUUID().toString();
        if (accounts.putIfAbsent(nick.toLowerCase(), new Account(pwd, fleetId)) != null) {
            return error(HttpResponseStatus.CONFLICT, "this address is already taken");
        }
        fleets.put(fleetId, new Fleet());
        return json(HttpResponseStatus.OK, map("FleetID", fleetId, "Message", "account created"));
    }

    private FullHttpResponse login(FullHttpRequest request) {
        JsonObject body = body(request);
        Account account = accounts.get(string(body, "nick").toLowerCase());
        if (account == null || !account.pwd.equals(string(body, "pwd"))) {
            return error(HttpResponseStatus.UNAUTHORIZED, "wrong address or password");
        }
        return json(HttpResponseStatus.OK, map("FleetID", account.fleetId, "Confirmed", true, "Message", "logged in"));
    }

    private FullHttpResponse pairing(FullHttpRequest request) {
        String fleetId = pins.remove(string(body(request), "pin"));
        if (fleetId == null) {
            return error(HttpResponseStatus.NOT_FOUND, "unknown PIN");
        }
        return json(HttpResponseStatus.OK, map("FleetID", fleetId));
    }

    private FullHttpResponse devices(FullHttpRequest request) {
        Harbor.Device caller = caller(request);
        if (caller == null) {
            return error(HttpResponseStatus.UNAUTHORIZED, "device not registered");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Harbor.Device device : harbor.devices()) {
            if (!device.fleetId.equals(caller.fleetId)) {
                continue;
            }
            Map<String, Object> entry = map("PublicID", device.authenticationId, "Serial", device.serial,
                    "Online", device.isOnline());
            if (device.deviceInfo != null) {
                entry.putAll(map("DeviceModel", device.deviceInfo.getModel(), "DeviceBrand", device.deviceInfo.getManufacturer(),
                        "AndroidVersion", device.deviceInfo.getAndroidversion(), "AndroidAPI", device.deviceInfo.getSdk(),
                        "WebkeyVersion", device.deviceInfo.getAppversion(), "DisplayName", device.deviceInfo.getNickname()));
            }
            list.add(entry);
        }
        return json(HttpResponseStatus.OK, map("TotalDevices", list.size(), "Groups", new ArrayList<>(), "Devices", list));
    }

    private FullHttpResponse subscription(FullHttpRequest request) {
        Harbor.Device caller = caller(request);
        if (caller == null) {
            return error(HttpResponseStatus.UNAUTHORIZED, "device not registered");
        }
        Fleet fleet = fleets.get(caller.fleetId);
        return json(HttpResponseStatus.OK, map("Plan", map("PlanName", fleet.plan, "MaxDevices", fleet.maxDevices),
                "Status", fleet.status));
    }

    /**
     * The registered device whose key signed the bearer JWT, or null.
     */
    private Harbor.Device caller(FullHttpRequest request) {
        String header = request.headers().get(HttpHeaderNames.AUTHORIZATION, "");
        if (!header.startsWith("Bearer ")) {
            return null;
        }
        String jwt = header.substring("Bearer ".length());
        try {
            String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonElement id = JsonParser.parseString(payload).getAsJsonObject().get("authenticationid");
            Harbor.Device device = id == null ? null : harbor.device(id.getAsString());
            if (device != null) {
                Jwts.parser().verifyWith(device.publicKey).build().parseSignedClaims(jwt);
            }
            return device;
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject body(FullHttpRequest request) {
        JsonElement body = JsonParser.parseString(request.content().toString(StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private FullHttpResponse json(HttpResponseStatus status, Object body) {
        return StubServer.response(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private FullHttpResponse error(HttpResponseStatus status, String message) {
        return json(status, map("Message", message));
    }
}
