// Stands in for the VPN provider's API server (issues 4 and 5): installs, accounts and zones in memory,
// plus Debian's openvpn as the VPN peer on loopback. Plain JDK.
package net.dortarix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> result;
        try {
            Object body = new Reader(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            result = call((Map<String, Object>) body, call);
        } catch (RuntimeException e) {
            result = error("bad request: " + e.getMessage());
        }
        byte[] bytes = write(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Map<String, Object> call(Map<String, Object> body, String call) {
        if (call.equals("install")) {
            String token = UUID.randomUUID().toString();
            installs.put(token, new Object[]{3, null});
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("clientToken", token);
            result.put("openvpnConfig", profile);
            return result;
        }
        Object[] install = installs.get(body.get("clientToken"));
        if (install == null) {
            return error("Unknown client token");
        }
        switch (call) {
            case "zones":
                return zones(install);
            case "zone":
                for (Object[] z : ZONES) {
                    if (z[0].equals(((Number) body.get("zone")).intValue())) {
                        if ((Boolean) z[3]) {
                            return error(z[2] + " needs an upgrade of the Free plan");
                        }
                        install[0] = z[0];
                        return zones(install);
                    }
                }
                return error("Unknown zone " + body.get("zone"));
            case "account":
                Map<String, Object> status = status();
                if (Boolean.TRUE.equals(body.get("includeConfig"))) {
                    status.put("openvpnConfig", profile);
                }
                return status;
            case "purchase":
                return error("The purchase could not be verified: unpaid");
            case "bind":
                String email = (String) body.get("email");
                String password = (String) body.get("password");
                if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
                    return error("E-mail and password are required");
                }
                if (!accounts.containsKey(email)) {
                    accounts.put(email, password);
                } else if (!accounts.get(email).equals(password)) {
                    return error("Wrong password for " + email);
                }
                install[1] = email;
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                result.put("account", email);
                return result;
            default:
                return error("Unknown call " + call);
        }
    }

    private static Map<String, Object> zones(Object[] install) {
        List<Object> list = new ArrayList<Object>();
        for (Object[] z : ZONES) {
            Map<String, Object> zone = new LinkedHashMap<String, Object>();
            zone.put("id", z[0]);
            zone.put("title", z[2]);
            zone.put("needsUpgrade", z[3]);
            zone.put("countryCode", z[1]);
            zone.put("lat", z[4]);
            zone.put("lon", z[5]);
            list.add(zone);
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("zones", list);
        result.put("current", install[0]);
        return result;
    }

    // Every account has the free plan: capMb a day, nothing counted yet.
    private Map<String, Object> status() {
        Map<String, Object> plan = new LinkedHashMap<String, Object>();
        plan.put("id", "free");
        plan.put("title", "Free");
        plan.put("description", capMb + " MB a day");
        plan.put("paymentSystem", "googleplay");
        plan.put("canUpgrade", true);
        Map<String, Object> bandwidth = new LinkedHashMap<String, Object>();
        bandwidth.put("cap", capMb);
        bandwidth.put("remaining", capMb);
        bandwidth.put("rx", 0);
        bandwidth.put("tx", 0);
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault());
        Map<String, Object> status = new LinkedHashMap<String, Object>();
        status.put("canConnect", capMb > 0);
        status.put("error", "");
        status.put("renew", Duration.between(now, midnight).getSeconds());
        status.put("bandwidth", bandwidth);
        status.put("subscription", plan);
        return status;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("error", message);
        return result;
    }

    static String write(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < ' ') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"').toString();
        } else if (value instanceof Map) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) {
                sb.append(sb.length() == 0 ? "[" : ",").append(write(o));
            }
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        return value.toString();
    }

    // A small JSON reader: objects become maps, arrays lists, numbers Double or Long.
    static class Reader {
        private final String s;
        private int i = 0;

        Reader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("'}' expected at " + i);
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("']' expected at " + i);
                }
                return list;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n': c = '\n'; break;
                            case 't': c = '\t'; break;
                            case 'r': c = '\r'; break;
                            case 'b': c = '\b'; break;
                            case 'f': c = '\f'; break;
                            case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        }
                    }
                    sb.append(c);
                }
                return sb.toString();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return true;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return false;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
            }
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 18089;
        int cap = 500;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--cap")) {
                cap = Integer.parseInt(args[i + 1]);
            }
        }
        start(port, cap);
        System.out.println("API server on http://localhost:" + port + "/api/, cap " + cap + " MB");
    }
}
