// A stand-in for the Espressif IoT cloud (iot.espressif.com, REST under /v1/ with Authorization "token KEY"),
// written for this app's tests and start command. It keeps users, devices, device keys and each device's
// latest ac-status datapoint in memory, and reaches the ACs (Ac) that are online through their routers.
// Every answer is HTTP 200 with the outcome in its JSON "status", which is what the app reads (Volley turns
// any other HTTP code into its own "network error" before the app sees the body).
// Its realtime channel (REALTIME_PORT) takes lines of JSON: {"method":"subscribe","key":DEVICE_KEY} in, and
// {"key":DEVICE_KEY,"x":[8 bytes],"y":n,"errors":["E1",..]} out whenever that AC reports its state or errors.
package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standins.StandIns.array;
import static standins.StandIns.ints;
import static standins.StandIns.json;

public class Cloud {
    /** Status of a command the device could not be given (it is offline). */
    public static final int DEVICE_OFFLINE = 408;
    /** The realtime channel's port, which the app's Network/RealtimeClient dials. */
    public static final int REALTIME_PORT = 8000;

    public int productId = 1, ptype = 1;
    public String latestRomVersion = "v1.0.0";

    public static class User {
        public int id;
        public String email, password, username, nickname, phone, language, timezone, key;
        public String address = "", location = "";
        public final List<Key> keys = new ArrayList<>();
    }

    public static class Device {
        public int id;
        public String serial, description = "", location = "0";
        public Ac ac;
        /** Latest ac-status datapoint; x is null until there is one. */
        public int[] x;
        public int y;
        public Date updated;
    }

    /** A user's key to one device. */
    public static class Key {
        public int id;
        public String token;
        public User user;
        public Device device;
    }

    private final Map<String, User> users = new LinkedHashMap<>();   // by lower-case email
    private final Map<String, Key> keys = new HashMap<>();           // by token
    private final List<Device> devices = new ArrayList<>();
    private final Map<String, Ac> joined = new HashMap<>();          // ACs online with an activation token, by token
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;
    private ServerSocket realtime;
    /** Open realtime connections, each with the device keys it subscribed. */
    private final Map<Socket, Set<String>> subscriptions = new ConcurrentHashMap<>();

    // helpers for tests

    /** A registered user; returns the user's 40-character key. */
    public synchronized String addUser(String email, String password, String name, String phone) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.password = password;
        u.username = email.replace('@', '_');
        u.nickname = name;
        u.phone = phone;
        u.key = newKey();
        users.put(email.toLowerCase(), u);
        return u.key;
    }

    /** An AC already added by the user (the module holds name, owner, city and flags); returns the device key. */
    public synchronized String addDevice(String userKey, Ac ac, String name, long cityId, boolean cloudEnabled) {
        User u = userByKey(userKey);
        ac.deviceName = name;
        ac.userId = u.email;
        ac.cityId = cityId;
        ac.sharingFlag = 1;
        ac.stationModeFlag = cloudEnabled ? 1 : 0;
        Device d = deviceOf(ac);
        d.description = name;
        d.location = String.valueOf(cityId);
        return keyFor(u, d).token;
    }

    public synchronized User user(String email) {
        return users.get(email.toLowerCase());
    }

    public synchronized Device device(Ac ac) {
        for (Device d : devices) if (d.ac == ac) return d;
        return null;
    }

    // what the ACs do

    synchronized void join(Ac ac) {
        joined.put(ac.joinToken, ac);
    }

    synchronized void report(Ac ac) {
        Device d = device(ac);
        if (d != null) {
            d.x = ac.status.clone();
            d.y = ac.smartSenseFlag;
            d.updated = new Date();
            push(d);
        }
    }

    /** How many open realtime connections have subscribed with this device key. */
    public int subscriptions(String deviceKey) {
        int n = 0;
        for (Set<String> subscribed : subscriptions.values()) if (subscribed.contains(deviceKey)) n++;
        return n;
    }

    // the realtime channel

    void startRealtime() throws IOException {
        realtime = new ServerSocket();
        realtime.setReuseAddress(true);
        realtime.bind(new InetSocketAddress("127.0.0.1", REALTIME_PORT));
        Thread t = new Thread(() -> {
            while (!realtime.isClosed()) {
                try {
                    Socket s = realtime.accept();
                    subscriptions.put(s, ConcurrentHashMap.newKeySet());
                    Thread reader = new Thread(() -> readSubscriptions(s), "standins-realtime-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standins-realtime");
        t.setDaemon(true);
        t.start();
    }

    void stopRealtime() {
        try {
            if (realtime != null) realtime.close();
        } catch (IOException ignored) {
        }
        for (Socket s : subscriptions.keySet()) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readSubscriptions(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                JSONObject m = new JSONObject(line);
                if (m.optString("method").equals("subscribe")) subscriptions.get(s).add(m.getString("key"));
            }
        } catch (Exception ignored) {
            // closed by the app or by stopRealtime
        }
        subscriptions.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void push(Device d) {
        for (Map.Entry<Socket, Set<String>> e : subscriptions.entrySet()) {
            for (String key : e.getValue()) {
                Key k = keys.get(key);
                if (k == null || k.device != d) continue;
                try {
                    String line = json("key", key, "x", array(d.x), "y", d.y, "errors", new JSONArray(d.ac.errors)) + "\n";
                    e.getKey().getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                    // the connection is gone; its reader drops it
                }
            }
        }
    }

    // the REST API

    synchronized JSONObject handle(StandIns.Request r) throws Exception {
        String path = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String call = r.method + " " + path;
        JSONObject b = r.body;
        if (call.equals("POST /v1/user/join")) return join(b);
        if (call.equals("POST /v1/user/login")) return login(b);

        String auth = r.headers.getOrDefault("authorization", "");
        String token = auth.startsWith("token ") ? auth.substring(6).trim() : "";
        if (path.startsWith("/v1/user/") || path.equals("/v1/user") || path.equals("/v1/key/authorize")) {
            User u = userByKey(token);
            if (u == null) return json("status", 403, "message", "invalid user key");
            switch (call) {
                case "PUT /v1/user":
                    u.address = b.optString("address", u.address);
                    u.location = b.optString("location", u.location);
                    u.phone = b.optString("phone", u.phone);
                    return json("status", 200, "user", userJson(u));
                case "GET /v1/user/devices":
                    JSONArray list = new JSONArray();
                    for (Key k : u.keys) list.put(deviceJson(k));
                    return json("status", 200, "devices", list);
                case "POST /v1/key/authorize":
                    Ac ac = joined.get(b.optString("token"));
                    if (ac == null) return json("status", 404, "message", "no device activated with this token");
                    Key k = keyFor(u, deviceOf(ac));
                    return json("status", 200,
                            "device", json("bssid", ac.bssid(), "serial", k.device.serial, "id", k.device.id, "product_id", productId),
                            "key", json("token", k.token, "id", k.id));
                default:
                    return null;
            }
        }

        Key k = keys.get(token);
        if (k == null) return json("status", 403, "message", "invalid device key");
        Device d = k.device;
        Ac ac = d.ac;
        boolean deliver = "true".equals(r.q("deliver_to_device"));
        switch (call) {
            case "PUT /v1/device":
                JSONObject dev = b.optJSONObject("device");
                if (dev != null) {
                    d.description = dev.optString("description", d.description);
                    d.location = dev.optString("location", d.location);
                }
                return json("status", 200, "device", json("id", d.id, "description", d.description, "location", d.location));
            case "GET /v1/device/ping":
                return json("status", 200, "deliver_to_device", ac.online());
            case "GET /v1/device/rpc":
            case "POST /v1/device/rpc":
                if (!ac.online()) return json("status", DEVICE_OFFLINE, "deliver_to_device", false);
                String action = String.valueOf(r.q("action"));
                if (action.equals("sys_upgrade") && r.q("version") != null) {
                    ac.romVersion = r.q("version");
                } else if (action.equals("factory_reset")) {
                    ac.factoryReset();
                } else if (action.equals("smartsense_1") || action.equals("smartsense_0")) {
                    ac.smartSenseFlag = action.endsWith("1") ? 1 : 0;
                    if (r.q("cityid") != null) ac.cityId = Long.parseLong(r.q("cityid"));
                } else {
                    return json("status", 400, "message", "unknown action");
                }
                return json("status", 200, "deliver_to_device", true);
            case "GET /v1/datastreams/ac-status/datapoint":
                return json("status", 200, "datapoint", d.x == null ? new JSONObject() : datapointJson(d));
            case "POST /v1/datastreams/ac-status/datapoint":
                JSONObject point = b.getJSONObject("datapoint");
                int[] x = ints(point.getJSONArray("x"));
                if (deliver) {
                    if (!ac.online()) return json("status", DEVICE_OFFLINE, "deliver_to_device", false);
                    ac.setStatus(x);
                }
                d.x = x;
                d.y = point.optInt("y");
                d.updated = new Date();
                return json("status", 200, "datapoint", datapointJson(d));
            case "GET /v1/datastreams/sensor-status/datapoint":
                return json("status", 200, "datapoint", json("x", json("ambient_temp", ac.ambientTemp)));
            case "GET /v1/datastreams/sensor-status/datapoints":
                // the period is in the phone's local time, as the app writes it (same JVM)
                SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                Date start = local.parse(r.q("start")), end = local.parse(r.q("end"));
                int rows = r.q("row_count") == null ? 1000 : Integer.parseInt(r.q("row_count"));
                List<Ac.Reading> readings = new ArrayList<>(ac.kwhReadings);
                readings.sort((p, q) -> p.at.compareTo(q.at));
                JSONArray points = new JSONArray();
                for (Ac.Reading reading : readings) {
                    if (points.length() < rows && !reading.at.before(start) && !reading.at.after(end)) {
                        points.put(json("x", json("kwh", reading.kwh), "at", local.format(reading.at)));
                    }
                }
                return json("status", 200, "datapoints", points);
            case "POST /v1/key":
                if (!"DELETE".equals(r.q("method"))) return null;
                keys.remove(k.token);
                k.user.keys.remove(k);
                return json("status", 200, "key", json("device_id", d.id, "id", k.id));
            default:
                return null;
        }
    }

    private JSONObject join(JSONObject b) throws Exception {
        String email = b.optString("email");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) || u.username.equals(b.optString("username"))) {
                return json("status", 409, "message", "user exists");
            }
        }
        JSONObject info = b.optJSONObject("user") == null ? new JSONObject() : b.optJSONObject("user");
        addUser(email, b.optString("password"), info.optString("nickname"), info.optString("phone"));
        User u = user(email);
        u.username = b.optString("username", u.username);
        u.language = info.optString("language");
        u.timezone = info.optString("timezone");
        return json("status", 200, "user", userJson(u));
    }

    private JSONObject login(JSONObject b) throws Exception {
        User u = user(b.optString("email"));
        if (u == null) return json("status", 404, "message", "user not found");
        if (!u.password.equals(b.optString("password"))) return json("status", 403, "message", "wrong password");
        return json("status", 200, "key", json("token", u.key), "user", userJson(u));
    }

    private JSONObject userJson(User u) throws Exception {
        return json("id", u.id, "username", u.username, "email", u.email, "nickname", u.nickname, "phone", u.phone);
    }

    private JSONObject deviceJson(Key k) throws Exception {
        Device d = k.device;
        Ac ac = d.ac;
        return json("bssid", ac.bssid(), "serial", d.serial, "id", d.id, "product_id", productId, "ptype", ptype,
                "rom_version", ac.romVersion, "latest_rom_version", latestRomVersion,
                "description", d.description, "location", d.location,
                // the flags the module reports: station mode (cloud enabled) first, then sharing and smart sense
                "metadata", "" + ac.stationModeFlag + ac.sharingFlag + ac.smartSenseFlag,
                "key", json("token", k.token, "activate_status", 1, "id", k.id));
    }

    private JSONObject datapointJson(Device d) throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return json("x", array(d.x), "y", d.y, "updated", utc.format(d.updated));
    }

    private User userByKey(String key) {
        for (User u : users.values()) if (u.key.equals(key)) return u;
        return null;
    }

    /** The cloud's device for this AC, made the first time the AC is authorized or added. */
    private Device deviceOf(Ac ac) {
        Device d = device(ac);
        if (d == null) {
            d = new Device();
            d.id = nextId++;
            d.serial = UUID.randomUUID().toString();
            d.ac = ac;
            d.description = ac.deviceName;
            d.location = String.valueOf(ac.cityId);
            devices.add(d);
        }
        return d;
    }

    private Key keyFor(User u, Device d) {
        for (Key k : u.keys) if (k.device == d) return k;
        Key k = new Key();
        k.id = nextId++;
        k.token = newKey();
        k.user = u;
        k.device = d;
        u.keys.add(k);
        keys.put(k.token, k);
        return k;
    }

    private String newKey() {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 40) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }
}
