// Stand-in for the VPN provider's API server (for the start and the tests): installs, accounts and zones in
// memory, JSON through org.json, and Debian's openvpn as the VPN peer on loopback.
package net.dortarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    // id, country code, title, needs an upgrade, lat, lon
    private static final Object[][] ZONES = {
            {3, "fr", "France", false, 46.2, 2.2},
            {4, "de", "Germany", false, 51.2, 10.4},
            {5, "nl", "Netherlands", false, 52.1, 5.3},
            {6, "jp", "Japan", true, 36.2, 138.3},
            {7, "us", "United States", true, 37.1, -95.7},
    };

    private final int capMb;
    private final HttpServer http;
    private Process peer;
    private String profile;
    // token -> {current zone, account e-mail or null}
    private final Map<String, Object[]> installs = new HashMap<String, Object[]>();
    // e-mail -> password
    private final Map<String, String> accounts = new HashMap<String, String>();

    private ApiServer(int port, int capMb) throws Exception {
        this.capMb = capMb;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    public static ApiServer start(int port, int capMb) throws Exception {
        ApiServer server = new ApiServer(port, capMb);
        server.startPeer();
        server.http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.answer(exchange);
            }
        });
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        peer.destroy();
    }

    private void startPeer() throws Exception {
        File dir = Files.createTempDirectory("apiserver").toFile();
        File key = new File(dir, "static.key");
        File log = new File(dir, "peer.log");
        dir.deleteOnExit();
        key.deleteOnExit();
        log.deleteOnExit();
        if (new ProcessBuilder("openvpn", "--genkey", "secret", key.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("openvpn --genkey failed");
        }
        int peerPort;
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            peerPort = s.getLocalPort();
        }
        peer = new ProcessBuilder("openvpn", "--dev", "null", "--proto", "udp", "--local", "127.0.0.1",
                "--lport", String.valueOf(peerPort), "--secret", key.getPath(), "0", "--cipher", "AES-256-CBC",
                "--ping", "1", "--float", "--verb", "3")
                .redirectErrorStream(true).redirectOutput(log).start();
        profile = "dev null\nproto udp\nremote 127.0.0.1 " + peerPort + "\nnobind\ncipher AES-256-CBC\nping 1\n"
                + "key-direction 1\n<secret>\n" + new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8)
                + "</secret>\n";
        final Process p = peer;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                p.destroy();
            }
        });
    }

    private void answer(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject result;
        try {
            result = call(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), call);
        } catch (JSONException | RuntimeException e) {
            result = error("bad request: " + e.getMessage());
        }
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject call(JSONObject body, String call) throws JSONException {
        if (call.equals("install")) {
            String token = UUID.randomUUID().toString();
            installs.put(token, new Object[]{3, null});
            return new JSONObject().put("clientToken", token).put("openvpnConfig", profile);
        }
        Object[] install = installs.get(body.optString("clientToken"));
        if (install == null) {
            return error("Unknown client token");
        }
        switch (call) {
            case "zones":
                return zones(install);
            case "zone":
                for (Object[] z : ZONES) {
                    if (z[0].equals(body.getInt("zone"))) {
                        if ((Boolean) z[3]) {
                            return error(z[2] + " needs an upgrade of the Free plan");
                        }
                        install[0] = z[0];
                        return zones(install);
                    }
                }
                return error("Unknown zone " + body.opt("zone"));
            case "account":
                JSONObject status = status();
                if (body.optBoolean("includeConfig")) {
                    status.put("openvpnConfig", profile);
                }
                return status;
            case "purchase":
                return error("The purchase could not be verified: unpaid");
            case "bind":
                String email = body.optString("email");
                String password = body.optString("password");
                if (email.isEmpty() || password.isEmpty()) {
                    return error("E-mail and password are required");
                }
                if (!accounts.containsKey(email)) {
                    accounts.put(email, password);
                } else if (!accounts.get(email).equals(password)) {
                    return error("Wrong password for " + email);
                }
                install[1] = email;
                return new JSONObject().put("account", email);
            default:
                return error("Unknown call " + call);
        }
    }

    private static JSONObject zones(Object[] install) throws JSONException {
        JSONArray list = new JSONArray();
        for (Object[] z : ZONES) {
            list.put(new JSONObject().put("id", z[0]).put("title", z[2]).put("needsUpgrade", z[3])
                    .put("countryCode", z[1]).put("lat", z[4]).put("lon", z[5]));
        }
        return new JSONObject().put("zones", list).put("current", install[0]);
    }

    // Every account has the free plan: capMb a day, nothing counted yet.
    private JSONObject status() throws JSONException {
        JSONObject plan = new JSONObject().put("id", "free").put("title", "Free").put("description", capMb + " MB a day")
                .put("paymentSystem", "googleplay").put("canUpgrade", true);
        JSONObject bandwidth = new JSONObject().put("cap", capMb).put("remaining", capMb).put("rx", 0).put("tx", 0);
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        return new JSONObject().put("canConnect", capMb > 0).put("error", "")
                .put("renew", Duration.between(now, midnight).getSeconds()).put("bandwidth", bandwidth).put("subscription", plan);
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }
}
