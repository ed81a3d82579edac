// A stand-in for the outside parties this app talks to, written for this app's tests and start command:
// the front end. It listens on 127.0.0.1 as the JVM's HTTP and HTTPS proxy (it sets http(s).proxyPort to
// its own port), answers a CONNECT to iot.espressif.com:443 with a local TLS server, and hands each request
// to the party its host names: the Espressif IoT cloud (Cloud), the weather service (Weather), or an AC's
// Wi-Fi module (Ac): 192.168.4.1 is the AC whose hotspot the phone is on (directAc), any other address the
// AC with that ip.
package standins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandIns {
    public static final String CLOUD_HOST = "iot.espressif.com";
    public static final String WEATHER_HOST = "weather.acservice.example";
    public static final String DIRECT_MODE_IP = "192.168.4.1";

    public final Cloud cloud = new Cloud();
    public final Weather weather = new Weather();
    public final List<Ac> acs = new CopyOnWriteArrayList<>();
    /** The AC whose hotspot the phone is on (direct mode, 192.168.4.1); null when it is on none. */
    public volatile Ac directAc;

    private ServerSocket server;
    private SSLContext tls;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /** A request as a party sees it: host without port, path, decoded query, lower-case header names, JSON body. */
    public static final class Request {
        public final String method, host, path;
        public final Map<String, String> query, headers;
        public final JSONObject body;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, JSONObject body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String q(String name) {
            return query.get(name);
        }
    }

    /** A new AC module at ip (127.0.0.2, ... for LAN) that reaches this cloud through its router. */
    public Ac addAc(String chipId, String ip) {
        Ac ac = new Ac(cloud, chipId, ip);
        acs.add(ac);
        return ac;
    }

    /** Starts listening and points the JVM's proxies at it; returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("http.nonProxyHosts", "");
        daemon(this::acceptLoop, "standins-accept");
        try {
            cloud.startRealtime();
        } catch (IOException e) {
            // another test JVM holds the port; only the realtime channel is missing then
            System.err.println("standins: realtime channel not started: " + e);
        }
        return server.getLocalPort();
    }

    /** Closes everything and points the proxies back at the closed port 9. */
    public void stop() {
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyPort", "9");
        cloud.stopRealtime();
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                daemon(() -> serve(s), "standins-conn");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket raw) {
        Socket conn = raw;
        try {
            raw.setSoTimeout(15000);
            InputStream in = raw.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (line[0].equals("CONNECT")) {
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                raw.getOutputStream().flush();
                // Every CONNECT is answered by this local TLS server with the one keystore
                // certificate, whatever host it names, whereas a real proxy would relay the
                // tunnel's bytes to that host.
                SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(raw, host, raw.getPort(), true);
                ssl.setUseClientMode(false);
                conn = ssl;
                in = ssl.getInputStream();
                line = readLine(in).split(" ");
                headers = readHeaders(in);
            }
            answer(conn.getOutputStream(), line[0], line[1], headers, in);
        } catch (Exception e) {
            // the client went away or sent something unreadable: nothing to answer
        } finally {
            try {
                conn.close();
            } catch (IOException ignored) {
            }
            open.remove(raw);
        }
    }

    private void answer(OutputStream out, String method, String target, Map<String, String> headers, InputStream in) throws IOException {
        // absolute form "http://host[:port]/path?query" (plain proxied) or origin form "/path?query" (in a tunnel)
        String host = headers.getOrDefault("host", "");
        if (target.startsWith("http://") || target.startsWith("https://")) {
            String rest = target.substring(target.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            host = slash < 0 ? rest : rest.substring(0, slash);
            target = slash < 0 ? "/" : rest.substring(slash);
        }
        if (host.lastIndexOf(':') > 0) host = host.substring(0, host.lastIndexOf(':'));
        int qm = target.indexOf('?');
        String path = qm < 0 ? target : target.substring(0, qm);
        Map<String, String> query = new HashMap<>();
        if (qm >= 0) {
            for (String pair : target.substring(qm + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Only a Content-Length body is read, so a chunked body arrives here as empty, whereas an
        // HTTP/1.1 server must accept chunked transfer coding.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
        String text = new String(in.readNBytes(length), StandardCharsets.UTF_8).trim();

        JSONObject reply;
        try {
            Request req = new Request(method, host, path, query, headers, text.isEmpty() ? new JSONObject() : new JSONObject(text));
            synchronized (cloud) {
                if (host.equals(CLOUD_HOST)) {
                    reply = cloud.handle(req);
                } else if (host.equals(WEATHER_HOST)) {
                    reply = weather.handle(req);
                } else {
                    Ac ac = host.equals(DIRECT_MODE_IP) ? directAc : null;
                    for (Ac a : acs) if (a.ip.equals(host)) ac = a;
                    if (ac == null || !ac.powered) {
                        write(out, 502, "Bad Gateway", "{\"message\":\"no device at " + host + "\"}");
                        return;
                    }
                    reply = ac.handle(req);
                }
            }
        } catch (Exception e) {
            write(out, 400, "Bad Request", "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
            return;
        }
        if (reply == null) write(out, 404, "Not Found", "{\"message\":\"not found\"}");
        else write(out, 200, "OK", reply.toString());
    }

    private static void write(OutputStream out, int code, String reason, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        if (c == -1 && sb.length() == 0) throw new EOFException();
        return sb.toString();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
        }
        return headers;
    }

    /** TLS server for iot.espressif.com, keyed from the PKCS12 keystore the build made (standins.keystore). */
    private synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            char[] password = System.getProperty("standins.keystore.password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standins.keystore"))) {
                ks.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    // small JSON helpers shared by the parties

    static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    static JSONArray array(int[] values) {
        JSONArray a = new JSONArray();
        for (int v : values) a.put(v);
        return a;
    }

    static int[] ints(JSONArray a) throws JSONException {
        int[] values = new int[a.length()];
        for (int i = 0; i < values.length; i++) values[i] = a.getInt(i);
        return values;
    }
}
