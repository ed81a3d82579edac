// A stand-in for one AC's Wi-Fi module (the device the app reaches at 192.168.4.1 on its own hotspot, or at
// its LAN address, and finds by UDP on port 1025), written for this app's tests and start command. It keeps
// the module's Wi-Fi settings, owner details and flags, the AC's 8-byte status (the Util/ByteCode layout),
// room temperature and kWh meter, answers the module's /client and /config requests, and joins the cloud
// (Cloud) when it gets on a router.
package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standins.StandIns.array;
import static standins.StandIns.ints;
import static standins.StandIns.json;

public class Ac {
    // station conn_status values, as AddDevice3Fragment reads them
    public static final int STATION_IDLE = 0, STATION_WRONG_PASSWORD = 2, STATION_NO_AP_FOUND = 3, STATION_GOT_IP = 5;
    /** The hotspot password a new or reset module has (AddDevice3Fragment joins it with "password"). */
    public static final String FACTORY_SOFTAP_PASSWORD = "password";

    public static final class Reading {
        public final Date at;
        public final int kwh;

        Reading(Date at, int kwh) {
            this.at = at;
            this.kwh = kwh;
        }
    }

    public final String chipId, ip;
    public String softapPassword = FACTORY_SOFTAP_PASSWORD;
    public String stationSsid = "", stationPassword = "";
    public int connStatus = STATION_IDLE;
    /** Activation token the app gave with the station settings; the cloud authorizes the device by it. */
    public String joinToken;
    public String deviceName = "", userId = "";
    public long cityId;
    public int sharingFlag, smartSenseFlag, stationModeFlag;
    public int[] status = new int[8];
    public int ambientTemp = 28;
    public String romVersion = "v1.0.0";
    /** False: the module is unplugged and answers nothing, locally or through the cloud. */
    public boolean powered = true;
    public final List<String> errors = new ArrayList<>();
    public final List<Reading> kwhReadings = new ArrayList<>();
    /** Routers in range: ssid -> password. */
    public final Map<String, String> routers = new LinkedHashMap<>();
    private final Cloud cloud;

    public Ac(Cloud cloud, String chipId, String ip) {
        this.cloud = cloud;
        this.chipId = chipId.toUpperCase();
        this.ip = ip;
    }

    public String softapSsid() {
        return "VSAC" + chipId;
    }

    public String bssid() {
        String c = chipId.toLowerCase();
        return "18:fe:34:" + c.substring(0, 2) + ":" + c.substring(2, 4) + ":" + c.substring(4, 6);
    }

    /** On the internet (and so on the cloud): powered and connected to its router. */
    public boolean online() {
        return powered && connStatus == STATION_GOT_IP;
    }

    public void addRouter(String ssid, String password) {
        routers.put(ssid, password);
    }

    /** What the module does with station settings: tries the router; on success it joins the cloud. */
    public void connect(String ssid, String password, String token) {
        stationSsid = ssid;
        stationPassword = password;
        if (token != null) joinToken = token;
        String real = routers.get(ssid);
        connStatus = real == null ? STATION_NO_AP_FOUND : real.equals(password) ? STATION_GOT_IP : STATION_WRONG_PASSWORD;
        if (connStatus == STATION_GOT_IP && joinToken != null) cloud.join(this);
    }

    /** The AC takes a new state (from the app, its own remote or a test); online, it reports it to the cloud. */
    public void setStatus(int... x) {
        status = x.clone();
        if (online()) cloud.report(this);
    }

    /** Sets the state as Util/ByteCode writes it: fan and mode, power, temperature, clock minutes 59. */
    public void setState(boolean power, int mode, int fanSpeed, int temperature) {
        setStatus(fanSpeed << 4 | mode, power ? 0x80 : 0, temperature, 0, 0, 59, 0, 0);
    }

    /** The AC shows an error code (E1-E6); online, it reports it to the cloud with its state. */
    public void reportError(String code) {
        errors.add(code);
        if (online()) cloud.report(this);
    }

    public boolean power() {
        return (status[1] & 0x80) != 0;
    }

    public int mode() {
        return status[0] & 0x0F;
    }

    public int fanSpeed() {
        return status[0] >> 4;
    }

    public int temperature() {
        return status[2] & 0x3F;
    }

    public void addReading(Date at, int kwh) {
        kwhReadings.add(new Reading(at, kwh));
    }

    /** Forgets the router, the owner and the flags; the hotspot password goes back to the factory one. */
    public void factoryReset() {
        stationSsid = "";
        stationPassword = "";
        connStatus = STATION_IDLE;
        joinToken = null;
        deviceName = "";
        userId = "";
        cityId = 0;
        sharingFlag = smartSenseFlag = stationModeFlag = 0;
        softapPassword = FACTORY_SOFTAP_PASSWORD;
    }

    /** Answers the app's UDP search: "(VoltasSmartAC[CHIPID]{flag})" from this AC's address to 127.0.0.1:1025. */
    public void answerDiscovery() throws IOException {
        byte[] msg = ("(VoltasSmartAC[" + chipId + "]{" + sharingFlag + "})").getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            s.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("127.0.0.1"), 1025));
        }
    }

    JSONObject handle(StandIns.Request r) throws Exception {
        boolean post = r.method.equals("POST");
        switch (r.path + "?" + r.q("command")) {
            case "/client?scan":
                return json("successful", true, "ScanResult", new JSONArray(routers.keySet()));
            case "/config?wifi":
                if (!post) {
                    return json("Response", json(
                            "Station", json("Connect_Station", json("ssid", stationSsid, "password", stationPassword, "conn_status", connStatus)),
                            "Softap", json("Connect_Softap", json("ssid", softapSsid(), "password", softapPassword))));
                }
                JSONObject req = r.body.getJSONObject("Request");
                if (req.has("Station")) {
                    JSONObject s = req.getJSONObject("Station").getJSONObject("Connect_Station");
                    connect(s.optString("ssid"), s.optString("password"), s.has("token") ? s.optString("token") : null);
                }
                if (req.has("Softap")) softapPassword = req.getJSONObject("Softap").getJSONObject("Connect_Softap").optString("password");
                return ok();
            case "/config?device_data":
                if (!post) {
                    return json("Device_Details", json("device_name", deviceName, "user_id", userId, "city_id", cityId,
                            "sharing_flag", sharingFlag, "smart_sense_flag", smartSenseFlag, "station_mode_flag", stationModeFlag));
                }
                JSONObject d = r.body.getJSONObject("Device_Details");
                deviceName = d.optString("device_name", deviceName);
                userId = d.optString("user_id", userId);
                cityId = d.optLong("city_id", cityId);
                sharingFlag = d.optInt("sharing_flag", sharingFlag);
                smartSenseFlag = d.optInt("smart_sense_flag", smartSenseFlag);
                stationModeFlag = d.optInt("station_mode_flag", stationModeFlag);
                return ok();
            case "/config?UART_Code":
                if (!post) return json("response", json("status", array(status), "ambient_temp", ambientTemp));
                setStatus(ints(r.body.getJSONObject("body").getJSONObject("datapoint").getJSONArray("x")));
                return ok();
            case "/config?factory":
                factoryReset();
                return ok();
            default:
                return null;
        }
    }

    private static JSONObject ok() throws Exception {
        return json("response", json("status", 200));
    }
}
