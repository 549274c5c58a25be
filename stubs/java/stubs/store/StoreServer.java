/*
 * An HTTP server on the loopback address that answers from its public maps, so callers first
 * publish applets and add frameworks and archives, then point the client at url(). Every request
 * goes through handle, which strips an /api/v1/mop/ or /api/v2/mop/ prefix and serves /sdk/j2v8/
 * archives before it checks the mop-sdk-key header. It then dispatches on method and path, and
 * matches framework and package downloads by prefix in the default branch. Favorite changes must
 * carry a sign equal to the digest of their fields plus sdkSecret; the user comes from a plain id
 * or an SM2-decrypted one, an empty user is refused, applet info picks the last published version
 * that has no gray rule or one the request matches, and any RuntimeException becomes a 400 reply
 * carrying its message.
 */
package stubs.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the applet store server, which this machine cannot reach: a small HTTP server on
 * 127.0.0.1 that keeps the store's state (its applets and each user's favorites) and answers the
 * calls of the app's store client under /api/v1/mop/ and /api/v2/mop/ from that state. It knows
 * the app by its SDK key header, checks signed requests with the SDK secret, and reads encrypted
 * user ids with the store's SM2 private key.
 *
 * Run alone: StoreServer [port] (the app's default store is port 8710).
 */
public final class StoreServer implements AutoCloseable {
    /** The store's SM2 private key; the app encrypts user ids to its public key. */
    private static final String SM2_PRIVATE_KEY = "ANYqVz5rc5iInm1F+jjQyKDAgcjK9m1CA6Pzcj4b/+D8";
    private static final Gson GSON = new Gson();

    public final String sdkKey;
    public final String sdkSecret;
    public final String cryptType;
    /** appId → the applet's name and logo, as the favorites list shows them. */
    public final Map<String, String[]> applets = new LinkedHashMap<>();
    /** appId → the applet's published versions, the last one current. */
    public final Map<String, List<Applet>> releases = new HashMap<>();

    /** A published version of an applet; [grayKey]=[grayValue] limits it to requests with that rule. */
    public static final class Applet {
        public String appId;
        public String version;
        public String appType = "release";
        public boolean offlineWeb = true;
        public boolean game;
        public String frameworkVersion = "";
        /** The package, a zip; null when the store lost it. */
        public byte[] zip;
        public String grayKey;
        public String grayValue;
        public String groupId;
        /** The domains' certificates: each {domain, crt (Base64 of the PEM), expireTime}. */
        public List<Map<String, Object>> domainCrts = new ArrayList<>();
    }

    /** version → the framework's archive and the password that opens it. */
    public final Map<String, Object[]> frameworks = new HashMap<>();

    /** File name (`<abi>.zip`) → the J2V8 runtime's archive, served without the SDK key at /sdk/j2v8/. */
    public final Map<String, byte[]> j2v8Archives = new HashMap<>();

    /** Publishes a version of an applet under its name and logo. */
    public Applet publish(String appId, String name, String version, byte[] zip) {
        applets.put(appId, new String[]{name, "logo/" + appId + ".png"});
        Applet applet = new Applet();
        applet.appId = appId;
        applet.version = version;
        applet.zip = zip;
        releases.computeIfAbsent(appId, k -> new ArrayList<>()).add(applet);
        return applet;
    }
    /** userId → (appId → when it was made a favorite). */
    public final Map<String, Map<String, Long>> favorites = new HashMap<>();
    private final HttpServer server;

    public StoreServer(int port, String sdkKey, String sdkSecret, String cryptType) throws IOException {
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.cryptType = cryptType;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8710;
        StoreServer store = new StoreServer(port, "pay-sdk-key", "pay-sdk-secret", "SM");
        store.publish("demo-applet", "Demo", "1.0.0", offlineWebPackage("demo-applet", "Demo", "<h1>Demo</h1>"));
        System.out.println("store stand-in at " + store.url());
    }

    /** The framework's archive password as the store sends it: AES under MD5("miniprogram" + version). */
    private static String encryptPassword(String password, String version) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key = hex("MD5", ("miniprogram" + version).getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Zips files (name → text) into [zip] with [password]. */
    public static byte[] zip(String name, String password, Map<String, String> files) throws IOException {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("zip");
        java.io.File zip = dir.resolve(name + ".zip").toFile();
        net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
        try (net.lingala.zip4j.ZipFile file = new net.lingala.zip4j.ZipFile(zip, password.toCharArray())) {
            for (Map.Entry<String, String> entry : files.entrySet()) {
                parameters.setFileNameInZip(entry.getKey());
                file.addStream(new java.io.ByteArrayInputStream(entry.getValue().getBytes(StandardCharsets.UTF_8)), parameters);
            }
        }
        return java.nio.file.Files.readAllBytes(zip.toPath());
    }

    /** An applet's package: its files zipped with the password the runtime derives from its id. */
    public static byte[] appletPackage(String appId, Map<String, String> files) throws IOException {
        return zip(appId, hex("MD5", ("miniprogram" + appId).getBytes(StandardCharsets.UTF_8)), files);
    }

    /**
     * An offline web applet's package: its web.json (title, default bar), packageExtConfig.json
     * (entry index.html, query from=store) and index.html, zipped with the password the runtime
     * derives from the applet id (MD5 of "miniprogram" + appId).
     */
    public static byte[] offlineWebPackage(String appId, String title, String html) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("web.json", "{\"window\":{\"navigationBarTitleText\":\"" + title
                + "\",\"navigationStyle\":\"default\",\"navigationBarBackgroundColor\":\"#1E88E5\"}}");
        files.put("packageExtConfig.json", "{\"miniprogramRoot\":\"\",\"entryFile\":\"index.html\",\"queryParams\":\"from=store\"}");
        files.put("index.html", "<html><head><title>" + title + "</title></head><body>" + html + "</body></html>");
        return appletPackage(appId, files);
    }


    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v[12]/mop/", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/sdk/j2v8/")) {
                byte[] zip = j2v8Archives.get(path.substring("/sdk/j2v8/".length()));
                if (zip == null) {
                    reply(exchange, 404, error("no such archive: " + path));
                    return;
                }
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
                return;
            }
            if (!sdkKey.equals(exchange.getRequestHeaders().getFirst("mop-sdk-key"))) {
                reply(exchange, 401, error("unknown sdk key"));
                return;
            }
            switch (exchange.getRequestMethod() + " " + path) {
                case "GET runtime/favorite/state": {
                    String userId = user(query.get("userId"), query.get("encryptedUserId"));
                    JsonObject state = new JsonObject();
                    state.addProperty("isFavorite", favoritesOf(userId).containsKey(query.get("appId")));
                    reply(exchange, 200, data(state));
                    return;
                }
                case "POST runtime/favorite/add":
                case "POST runtime/favorite/remove": {
                    JsonObject req = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                    String currentUserId = req.has("currentUserId") ? req.get("currentUserId").getAsString() : null;
                    String signed = "appId=" + req.get("appId").getAsString() + "&currentUserId=" + currentUserId
                            + "&timestamp=" + req.get("timestamp").getAsLong() + "&uuid=" + req.get("uuid").getAsString()
                            + "&secret=" + sdkSecret;
                    if (!digest(signed).equals(req.get("sign").getAsString())) {
                        reply(exchange, 403, error("bad sign"));
                        return;
                    }
                    String userId = user(currentUserId, req.has("encryptedUserId") ? req.get("encryptedUserId").getAsString() : null);
                    if (path.endsWith("add")) {
                        favoritesOf(userId).put(req.get("appId").getAsString(), System.currentTimeMillis());
                    } else {
                        favoritesOf(userId).remove(req.get("appId").getAsString());
                    }
                    reply(exchange, 200, data(new JsonObject()));
                    return;
                }
                case "GET runtime/favorite/list": {
                    String userId = user(query.get("userId"), query.get("encryptedUserId"));
                    int page = Integer.parseInt(query.getOrDefault("page", "1"));
                    int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "20"));
                    List<Map<String, Object>> all = new ArrayList<>();
                    for (Map.Entry<String, Long> favorite : favoritesOf(userId).entrySet()) {
                        String[] applet = applets.getOrDefault(favorite.getKey(), new String[]{"", ""});
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("currentUserId", userId);
                        item.put("appId", favorite.getKey());
                        item.put("name", applet[0]);
                        item.put("logo", applet[1]);
                        item.put("create_time", favorite.getValue());
                        all.add(item);
                    }
                    Map<String, Object> list = new LinkedHashMap<>();
                    list.put("apiServer", url());
                    list.put("total", all.size());
                    list.put("list", all.subList(Math.min(all.size(), (page - 1) * pageSize), Math.min(all.size(), page * pageSize)));
                    reply(exchange, 200, data(GSON.toJsonTree(list)));
                    return;
                }
                case "POST runtime/applet/info": {
                    JsonObject req = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                    Applet applet = pick(req.get("appId").getAsString(), req.getAsJsonArray("grayAppletVersionConfigs"));
                    if (applet == null) {
                        reply(exchange, 404, error("no such applet"));
                        return;
                    }
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("appId", applet.appId);
                    info.put("appTitle", applets.get(applet.appId)[0]);
                    info.put("appAvatar", applets.get(applet.appId)[1]);
                    info.put("appType", applet.appType);
                    info.put("appVersion", applet.version);
                    info.put("isOfflineWeb", applet.offlineWeb);
                    info.put("isGame", applet.game);
                    info.put("frameworkVersion", applet.frameworkVersion);
                    info.put("md5", applet.zip == null ? "" : hex("MD5", applet.zip));
                    info.put("ftpkgUrl", url() + "/api/v1/mop/runtime/applet/package/" + applet.appId + "/" + applet.version);
                    info.put("groupId", applet.groupId);
                    info.put("domainCrts", applet.domainCrts);
                    reply(exchange, 200, data(info));
                    return;
                }
                default:
                    if (path.startsWith("runtime/framework/")) {
                        String[] parts = path.substring("runtime/framework/".length()).split("/");
                        Object[] framework = frameworks.get(parts[0]);
                        if (framework != null && parts.length == 1) {
                            Map<String, Object> info = new LinkedHashMap<>();
                            info.put("version", parts[0]);
                            info.put("password", encryptPassword((String) framework[1], parts[0]));
                            info.put("downloadUrl", url() + "/api/v1/mop/runtime/framework/" + parts[0] + "/archive");
                            reply(exchange, 200, data(info));
                            return;
                        } else if (framework != null) {
                            byte[] zip = (byte[]) framework[0];
                            exchange.sendResponseHeaders(200, zip.length);
                            try (OutputStream out = exchange.getResponseBody()) {
                                out.write(zip);
                            }
                            return;
                        }
                    }
                    if (path.startsWith("runtime/applet/package/")) {
                        String[] parts = path.substring("runtime/applet/package/".length()).split("/");
                        for (Applet applet : releases.getOrDefault(parts[0], new ArrayList<>())) {
                            if (applet.version.equals(parts[1]) && applet.zip != null) {
                                exchange.sendResponseHeaders(200, applet.zip.length);
                                try (OutputStream out = exchange.getResponseBody()) {
                                    out.write(applet.zip);
                                }
                                return;
                            }
                        }
                    }
                    reply(exchange, 404, error("no such api: " + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** The current version the request's gray rules allow: the last matching, gray or not. */
    private Applet pick(String appId, com.google.gson.JsonArray grayConfigs) {
        Applet picked = null;
        for (Applet applet : releases.getOrDefault(appId, new ArrayList<>())) {
            boolean allowed = applet.grayKey == null;
            for (int i = 0; grayConfigs != null && i < grayConfigs.size(); i++) {
                JsonObject rule = grayConfigs.get(i).getAsJsonObject();
                allowed |= rule.get("key").getAsString().equals(applet.grayKey) && rule.get("value").getAsString().equals(applet.grayValue);
            }
            if (allowed) {
                picked = applet;
            }
        }
        return picked;
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return Hex.toHexString(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Long> favoritesOf(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("no user");
        }
        return favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    /** The user a request names: in plain, or SM2-encrypted to the store. */
    private static String user(String plain, String encrypted) {
        if (encrypted == null) {
            return plain;
        }
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, Base64.getDecoder().decode(SM2_PRIVATE_KEY)), domain));
        byte[] data = Base64.getDecoder().decode(encrypted);
        try {
            return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable encryptedUserId");
        }
    }

    /** The store's signature: SM3 when its crypt type is "SM", otherwise SHA-256; upper-case hex. */
    private String digest(String text) {
        byte[] input = text.getBytes(StandardCharsets.UTF_8);
        byte[] out;
        if ("SM".equals(cryptType)) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(input, 0, input.length);
            out = new byte[sm3.getDigestSize()];
            sm3.doFinal(out, 0);
        } else {
            try {
                out = MessageDigest.getInstance("SHA-256").digest(input);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return Hex.toHexString(out).toUpperCase(Locale.ROOT);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String data(Object data) {
        JsonObject body = new JsonObject();
        body.add("data", GSON.toJsonTree(data));
        return body.toString();
    }

    private static String error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body.toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
