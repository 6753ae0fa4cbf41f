// Stand-in for the app's server (https://updates.example), vendor.example's downloads and the chat widget at
// discord.com: an HTTPS server on 127.0.0.1:443 that keeps accounts, devices, tokens, package lists, messages,
// FCM tokens, message results and firewall opt-ins in memory, seeded from stubs/server/data.json; it also answers the
// forum sign-in page (www.forum.example) that the app's WebView posts to.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through handle. The Host header, stripped of its port, is joined with the
 * path, and answer uses that as the route; query and POST form fields are merged into one map,
 * with form values winning on a clash. The type of the reply decides how it is written: text is
 * percent-encoded, bytes and HTML go out raw, and any other object is sent as JSON. A route that
 * throws a RuntimeException becomes a 500 carrying the exception text. All state lives in memory
 * and is reloaded from the data file on each start. answer is synchronized, so no two requests
 * change that state at the same time. Routes bound to an account match the username to the token
 * in a named field, then look up the device by did. Only the login and userData routes add an
 * unknown did as a new device.
 */
public class StubServer {
    /** Protects only this test server's key in stubs/server/server.p12. */
    private static final char[] KEY_PASSWORD = "stubserver".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String EMPTY_LIST = "<importExportSetting><disabledPackages></disabledPackages></importExportSetting>";

    private final Path dataFile;
    private final Map<String, String> fcmTokens = new HashMap<>();
    private final Map<String, String> messageResults = new HashMap<>();
    private Data data;
    private int nextMessageId = 1;
    private HttpsServer server;
    private ExecutorService executor;

    static class Data {
        int latestVersion;
        List<Account> accounts = new ArrayList<>();
        List<Map<String, String>> apps = new ArrayList<>();
        Map<String, List<Map<String, String>>> ads = new HashMap<>();
        List<Guild> guilds = new ArrayList<>();
    }

    static class Account {
        String username, password, token;
        boolean banned;
        int deviceMaxCount;
        Map<String, String> profile = new LinkedHashMap<>();
        List<Device> devices = new ArrayList<>();
    }

    static class Device {
        String did, name, model, key, lastLogin, lastUpdate, xml, extended;
        boolean locked, fwOptIn;
        List<Map<String, String>> messages = new ArrayList<>();
    }

    static class Guild {
        String id, name;
        int presence_count;
    }

    public StubServer() {
        this(Paths.get("stubs/server/data.json"));
    }

    /** dataFile: the seed (same form as stubs/server/data.json). */
    public StubServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /** Loads the seed afresh and listens on 127.0.0.1:443. */
    public synchronized void start() throws IOException, GeneralSecurityException {
        data = GSON.fromJson(Files.readString(dataFile), Data.class);
        fcmTokens.clear();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/server.p12"))) {
            keyStore.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Object reply;
            try {
                reply = answer(host + ex.getRequestURI().getPath(), p);
            } catch (RuntimeException e) {
                send(ex, 500, "Error: " + e);
                return;
            }
            if (reply instanceof byte[]) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // A script's output (file.php) streams with no length, as PHP sends it; a stored file has one.
                ex.sendResponseHeaders(200, ex.getRequestURI().getPath().endsWith(".php") ? 0 : ((byte[]) reply).length);
                ex.getResponseBody().write((byte[]) reply);
            } else if (reply instanceof Html) {
                byte[] page = ((Html) reply).text.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            } else if (reply == null) {
                send(ex, 404, "Not Found");
            } else if (reply instanceof String) {
                send(ex, 200, (String) reply);
            } else {
                send(ex, 200, GSON.toJson(reply));
            }
        }
    }

    /** Text replies are percent-encoded, as the app's NetworkResponse.decodeBody() reads them. */
    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = URLEncoder.encode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A String (text), byte[] (download), another object (JSON) or null (not found). */
    private synchronized Object answer(String route, Map<String, String> p) throws IOException {
        switch (route) {
            case "updates.example/auth/login.php": {
                Account a = account(p.get("username"));
                if (a == null || !a.password.equals(p.get("password"))) {
                    return Map.of("result", "error", "error", "Wrong username or password");
                }
                return accountData(a, p);
            }
            case "updates.example/auth/userData.php": {
                Account a = auth(p, "token");
                if (a == null) return Map.of("result", "error", "error", "User PW changed, sign in again");
                return accountData(a, p);
            }
            case "updates.example/update/extended.php":
                return onDevice(p, "token", d -> d.extended = p.get("e"), "done");
            case "updates.example/update/fcm.php":
                if (p.get("did") == null || p.get("token") == null) return "error";
                fcmTokens.put(p.get("did"), p.get("token"));
                return "done";
            case "updates.example/update/table.php":
                return Map.of("packages", data.apps);
            case "updates.example/update/appInfoNew.php": {
                String pkg = p.getOrDefault("c", "");
                for (Map<String, String> app : data.apps) {
                    if (pkg.equals(app.get("comName"))) return Map.of("packages", List.of(app));
                }
                return Map.of("packages", List.of(Map.of("appName", "?-?", "comName", pkg, "desc", "",
                        "dev", "", "manage", "false", "bloat", "false")));
            }
            case "updates.example/update/adUpdate.php": {
                String channel = "y".equals(p.get("b")) ? "beta" : "y".equals(p.get("a")) ? "alpha" : "stable";
                return Map.of("ADS", data.ads.getOrDefault(channel, List.of()));
            }
            case "updates.example/update/firewallOptIn.php":
                return onDevice(p, "token", d -> d.fwOptIn = "1".equals(p.get("fwOptIn")), "done");
            case "updates.example/update/dname.php":
                for (Account a : data.accounts) {
                    Device d = device(a, p.get("did"));
                    if (d != null && p.get("dname") != null) {
                        d.name = p.get("dname");
                        return "done";
                    }
                }
                return "Unknown device";
            case "updates.example/device/deviceList.php": {
                Account a = auth(p, "token");
                if (a == null) return "Auth Error";
                List<Map<String, String>> rows = new ArrayList<>();
                for (Device d : a.devices) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("model", d.model);
                    row.put("name", d.name);
                    row.put("packageDisableCount", String.valueOf(d.xml == null ? 0 : d.xml.split("<string>", -1).length - 1));
                    row.put("key", d.key);
                    row.put("did", d.did);
                    row.put("lastLogin", d.lastLogin);
                    row.put("lastUpdate", d.lastUpdate);
                    rows.add(row);
                }
                return Map.of("devices", rows);
            }
            case "updates.example/device/deviceRemove.php": {
                Account a = auth(p, "token");
                if (a == null) return "Auth Error";
                Device d = device(a, p.get("delete"));
                if (d == null) return "Delete Check Error: device not on this account";
                a.devices.remove(d);
                return "done";
            }
            case "updates.example/device/deviceLock.php":
                return onDevice(p, "atoken", d -> d.locked = true, "done");
            case "updates.example/device/sendMessage.php":
                return onDevice(p, "atoken", d -> d.messages.add(Map.of("id", String.valueOf(nextMessageId++),
                        "title", p.getOrDefault("title", ""), "body", p.getOrDefault("body", ""))), "Sent");
            case "updates.example/device/updateName.php":
                return onDevice(p, "atoken", d -> d.name = p.get("name"), "done");
            case "updates.example/device/xmlPackages.php":
                return onDevice(p, "token", d -> {
                    d.xml = p.get("xml");
                    d.lastUpdate = now();
                }, "done");
            case "updates.example/device/xmlLoadPackages.php": {
                Account a = auth(p, "token");
                if (a == null) return "Auth Error";
                Device d = device(a, p.get("did"));
                if (d == null) return "Delete Check Error: device not on this account";
                return d.xml == null ? EMPTY_LIST : d.xml;
            }
            case "updates.example/update/message.php":
                for (Account a : data.accounts) {
                    for (Device d : a.devices) {
                        for (Map<String, String> m : d.messages) {
                            if (m.get("id").equals(p.get("mID"))) {
                                messageResults.put(p.get("mID"), p.get("a") + " " + p.get("s") + " " + p.get("r"));
                                return "done";
                            }
                        }
                    }
                }
                return "Unknown message";
            case "www.forum.example/auth/shieldx_loginv3.php": {
                Account a = account(p.get("uname"));
                if (a == null || !a.password.equals(p.get("pword"))) return new Html("Wrong username or password");
                return new Html("Signed in as " + a.username + ". <a href=\"" + p.getOrDefault("url", "/") + "\">Continue</a>");
            }
            case "vendor.example/download/file.php":
                for (Account a : data.accounts) {
                    if (a.profile.get("userAvatar") != null && a.profile.get("userAvatar").equals(p.get("avatar"))) {
                        return avatar(Color.decode("#" + a.profile.getOrDefault("userColor", "808080")));
                    }
                }
                return null;
            case "vendor.example/rebirth/shield-rebirth.apk":
                return updatePackage();
            default:
                for (Guild g : data.guilds) {
                    if (route.equals("discord.com/api/guilds/" + g.id + "/widget.json")) return g;
                }
                return null;
        }
    }

    /** A page for the forum's WebView, sent as HTML rather than percent-encoded text. */
    private static class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    private interface DeviceAction {
        void apply(Device d);
    }

    /** Checks the account's name and token, finds its device (did), applies the action and answers ok. */
    private Object onDevice(Map<String, String> p, String tokenKey, DeviceAction action, String ok) {
        Account a = auth(p, tokenKey);
        if (a == null) return "Auth Error";
        Device d = device(a, p.get("did"));
        if (d == null) return "Delete Check Error: device not on this account";
        action.apply(d);
        return ok;
    }

    private Account account(String username) {
        for (Account a : data.accounts) {
            if (a.username.equals(username)) return a;
        }
        return null;
    }

    private Account auth(Map<String, String> p, String tokenKey) {
        Account a = account(p.get("username"));
        return a != null && a.token.equals(p.get(tokenKey)) ? a : null;
    }

    private static Device device(Account a, String did) {
        for (Device d : a.devices) {
            if (d.did.equals(did)) return d;
        }
        return null;
    }

    /** The account data the app reads into Utils/UserData; a new did joins the account's devices. */
    private Map<String, Object> accountData(Account a, Map<String, String> p) {
        Device d = p.get("did") == null ? null : device(a, p.get("did"));
        if (d == null && p.get("did") != null) {
            d = new Device();
            d.did = p.get("did");
            d.name = "(No Name)";
            d.model = "Unknown";
            d.key = newKey();
            d.lastUpdate = "-";
            a.devices.add(d);
        }
        if (d != null) {
            d.lastLogin = now();
            if (p.get("model") != null) d.model = p.get("model");
        }
        String version = p.get("version");
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", a.banned ? "ban"
                : version != null && Integer.parseInt(version) < data.latestVersion ? "update" : "success");
        reply.put("username", a.username);
        reply.put("token", a.token);
        reply.putAll(a.profile);
        reply.put("deviceMaxCount", String.valueOf(a.deviceMaxCount));
        reply.put("deviceCounts", String.valueOf(a.devices.size()));
        reply.put("deviceOver", a.devices.size() > a.deviceMaxCount ? "1" : "0");
        if (d != null) {
            reply.put("model", d.model);
            reply.put("deviceName", d.name);
            reply.put("maintKey", d.key);
        }
        return reply;
    }

    private static String newKey() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) key.append(chars.charAt(random.nextInt(chars.length())));
        return key.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** A 64x64 PNG in the user's colour. */
    private static byte[] avatar(Color color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, color.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The update download: a zip naming the version it offers (not an installable APK). */
    private byte[] updatePackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version"));
            zip.write(String.valueOf(data.latestVersion).getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
