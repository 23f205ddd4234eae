/*
 * StubServer: a stand-in for the school's web API and for the messaging API, which cannot be had.
 * It does their work for real, over HTTPS on 127.0.0.1, from the data in stubs/server/data.json:
 * users sign in with their password and get a session token, planning, grades and the signed-in
 * news are answered for the user the request names, a missing or unknown token gets 401, and what
 * the app posts (receipts, answers, messaging registrations, brochure and ad contact requests) is
 * kept in memory, where later answers and tests read it back. Test code only: runs and tests start
 * it, the app never ships it.
 *
 * Requests follow the app's HttpRequestTask: GET with headers X-User, X-Token (the password for the
 * login URL, else the session token or the password that some calls send) and X-Extra (class id
 * or campus); "PUBLIC" calls reach the public answers. The messaging API takes
 * JSON bodies and "Authorization: Bearer <token>" as MessagingApiTask sends them.
 *
 * The certificate (self-signed, for IP 127.0.0.1) and its key are in stubs/server/stub.p12, made with:
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=127.0.0.1" \
 *     -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore stubs/server/stub.p12 \
 *     -storepass stubpass -keypass stubpass
 * The same file serves as trust store: -Djavax.net.ssl.trustStore=stubs/server/stub.p12
 * -Djavax.net.ssl.trustStorePassword=stubpass (start() sets both for the running JVM).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    /** Password of stub.p12, as key store and as trust store. */
    private static final String STORE_PASSWORD = "stubpass";

    /** The pattern of Config.dateTimePattern, used by planning, news and feeds. */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss Z";
    /** The ad entries are read with slashes (AdsDetailAdapter). */
    private static final String AD_DATE_PATTERN = "yyyy/MM/dd HH:mm:ss Z";
    /** "@+N HH:mm" in the data: today plus N days at that time, rendered when served. */
    private static final Pattern DAY_MARK = Pattern.compile("@([+-]?\\d+) (\\d\\d):(\\d\\d)");

    private final HttpsServer server;
    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, List<JsonObject>> stored = new HashMap<>();
    private final Map<String, Integer> refused = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private StubServer(JsonObject data, SSLContext ssl) throws IOException {
        this.data = data;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Loads the data file stubs/server/data.json and the key store stubs/server/stub.p12 (from the
     * working directory), listens on a free port of 127.0.0.1, and makes this JVM trust the
     * certificate: javax.net.ssl.trustStore and trustStorePassword are set, and so is
     * HttpsURLConnection's default socket factory (the JVM may have built its default one before).
     */
    public static StubServer start() {
        try {
            File dataFile = new File("stubs/server/data.json");
            File storeFile = new File("stubs/server/stub.p12");
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();

            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(storeFile)) {
                store.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(store, STORE_PASSWORD.toCharArray());
            SSLContext serverSsl = SSLContext.getInstance("TLS", "SunJSSE");
            serverSsl.init(keys.getKeyManagers(), null, null);

            prepareJdkTls();
            System.setProperty("javax.net.ssl.trustStore", storeFile.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(store);
            SSLContext clientSsl = SSLContext.getInstance("TLS", "SunJSSE");
            clientSsl.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSsl.getSocketFactory());

            return new StubServer(data, serverSsl);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS then fails
     * to set up its key-exchange groups (Conscrypt's EC parameters refuse some curves). The JDK sets
     * them up once per JVM: here, with Conscrypt stepped aside for that moment.
     */
    private static void prepareJdkTls() {
        Provider[] providers = Security.getProviders();
        int position = 0;
        while (position < providers.length && !providers[position].getName().equals("Conscrypt")) {
            position++;
        }
        if (position < providers.length) {
            Security.removeProvider("Conscrypt");
        }
        try {
            Class.forName("sun.security.ssl.NamedGroup", true, null);
        } catch (ClassNotFoundException | LinkageError e) {
            e.printStackTrace();
        } finally {
            if (position < providers.length) {
                Security.insertProviderAt(providers[position], position + 1);
            }
        }
    }

    /** "https://127.0.0.1:PORT" */
    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The live data: tests change it (a user's grades, a class's planning) between requests. */
    public JsonObject data() {
        return data;
    }

    /**
     * What the app posted, oldest first: "receipt" {id, type}, "response" {id, body},
     * "registration" {SchoolID, TerminalID, Email, VerificationToken, Token, verified, done},
     * "brochure" (the posted request), "contact" {user, ad, entry}.
     */
    public List<JsonObject> stored(String kind) {
        synchronized (data) {
            return new ArrayList<>(stored.getOrDefault(kind, Collections.emptyList()));
        }
    }

    /** How many requests to this path were answered 401. */
    public int refused(String path) {
        synchronized (data) {
            return refused.getOrDefault(path, 0);
        }
    }

    /** Forgets every session token, so the next private request with one gets 401. */
    public void expireSessions() {
        synchronized (data) {
            sessions.clear();
        }
    }

    /**
     * Points the app at this server through its Config (the Application object, whose class
     * holds the static URL fields too): every String field holding an https URL of a
     * placeholder host (*.example) gets this server's scheme and host, path kept.
     */
    public void pointAppAt(Object config) {
        Class<?> type = config.getClass();
        try {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                Object owner = Modifier.isStatic(f.getModifiers()) ? null : config;
                String value = (String) f.get(owner);
                if (value != null && value.startsWith("https://")) {
                    int slash = value.indexOf('/', 8);
                    String host = value.substring(8, slash < 0 ? value.length() : slash);
                    if (host.endsWith(".example")) {
                        f.set(owner, base() + (slash < 0 ? "" : value.substring(slash)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (data) {
                reply = route(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
                if (reply.status == 401) {
                    refused.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = status(500);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Headers headers, String body) {
        String extra = headers.getFirst("X-Extra");
        Matcher m;
        if (path.startsWith("/img/")) {
            return new Reply(200, "image/png", png(path));
        }
        switch (path) {
            case "/cd/ping":
                return json(obj("response", new JsonPrimitive("pong")));
            case "/cd/login":
                return login(headers);
            case "/cd/planning":
                return forCaller(headers, false, user -> planning(user, extra));
            case "/cd/news":
                return json(obj("response", render(data.get("news"), DATE_PATTERN)));
            case "/cd/mynews":
                return forCaller(headers, false, this::myNews);
            case "/cd/facebook":
                return json(obj("response", campusFeed(data.getAsJsonObject("facebook"), headers)));
            case "/cd/facebook/school":
                return json(obj("response", render(data.getAsJsonObject("facebook").get("school"), DATE_PATTERN)));
            case "/cd/twitter":
                return json(obj("response", campusFeed(data.getAsJsonObject("twitter"), headers)));
            case "/cd/twitter/school":
                return json(obj("response", render(data.getAsJsonObject("twitter").get("school"), DATE_PATTERN)));
            case "/cd/youtube":
            case "/cd/dailymotion":
            case "/cd/social":
                return json(obj("response", render(data.get(path.substring(4)), DATE_PATTERN)));
            case "/cd/associations":
                return forCaller(headers, false, this::associations);
            case "/api/campusapp/categories":
                return json(render(data.get("categories"), DATE_PATTERN));
            case "/api/campusapp/brochures/interests":
                return json(obj("response", render(data.get("brochureInterests"), DATE_PATTERN)));
            case "/api/campusapp/brochures/subscribe":
                return brochure(body);
            case "/api/registration":
                return register(body);
            case "/api/registration/verify":
                return verify(body);
            case "/api/registration/done":
                return registrationDone(headers);
            case "/api/tags":
                return tags(headers);
            default:
                break;
        }
        if (path.matches("/cd/grades.*")) {
            return forCaller(headers, false, this::grades);
        }
        if ((m = Pattern.compile("/cd/ads/contact/([^/]+)").matcher(path)).matches()) {
            String entryId = m.group(1);
            return forCaller(headers, true, user -> contact(user, entryId));
        }
        if ((m = Pattern.compile("/cd/ads/(\\d+)").matcher(path)).matches()) {
            int id = Integer.parseInt(m.group(1));
            return forCaller(headers, true, user -> ad(id));
        }
        if ((m = Pattern.compile("/api/cd/receipt/(\\d+)/(\\w+)").matcher(path)).matches()) {
            JsonObject receipt = obj("id", new JsonPrimitive(Integer.parseInt(m.group(1))));
            receipt.addProperty("type", m.group(2));
            return store("receipt", receipt);
        }
        if ((m = Pattern.compile("/api/cd/response/(\\d+)").matcher(path)).matches()) {
            JsonObject response = obj("id", new JsonPrimitive(Integer.parseInt(m.group(1))));
            response.add("body", parseOrString(body));
            return store("response", response);
        }
        return status(404);
    }

    /** Checks the X-Token password of X-User and opens a session. */
    private Reply login(Headers headers) {
        JsonObject user = findUser(headers.getFirst("X-User"));
        String password = headers.getFirst("X-Token");
        if (user == null || password == null || !password.equals(user.get("password").getAsString())) {
            return status(401);
        }
        String token = newToken();
        sessions.put(token, user.get("id").getAsString());
        JsonObject profile = render(user, DATE_PATTERN).getAsJsonObject();
        profile.remove("password");
        profile.remove("grades");
        profile.addProperty("token", token);
        return json(obj("response", profile));
    }

    /**
     * The user that X-User names once its X-Token (a session token, or the password that some
     * calls send) checks out; "" for a "PUBLIC" or missing X-User when anonymous calls are fine;
     * null when the request must be refused with 401.
     */
    private String caller(Headers headers, boolean anonymousOk) {
        String id = headers.getFirst("X-User");
        if (id == null || id.equals("PUBLIC")) {
            return anonymousOk ? "" : null;
        }
        JsonObject user = findUser(id);
        String token = headers.getFirst("X-Token");
        if (user == null || token == null) {
            return null;
        }
        return id.equals(sessions.get(token)) || token.equals(user.get("password").getAsString()) ? id : null;
    }

    /** 401 when the caller does not check out (see caller), else the answer for the caller's id. */
    private Reply forCaller(Headers headers, boolean anonymousOk, Function<String, Reply> answer) {
        String userId = caller(headers, anonymousOk);
        return userId == null ? status(401) : answer.apply(userId);
    }

    private JsonObject findUser(String id) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    /** The planning of the class X-Extra names, else of the user's class (X-Extra may be a campus). */
    private Reply planning(String userId, String extra) {
        JsonObject plannings = data.getAsJsonObject("planning");
        String classId = extra != null && plannings.has(extra) ? extra : findUser(userId).get("class_id").getAsString();
        JsonElement events = plannings.has(classId) ? plannings.get(classId) : new JsonArray();
        JsonObject answer = obj("response", render(events, DATE_PATTERN));
        answer.addProperty("planning_available", events.getAsJsonArray().size() > 0);
        return json(answer);
    }

    /** The user's years of grades. */
    private Reply grades(String userId) {
        return json(obj("response", render(findUser(userId).get("grades"), DATE_PATTERN)));
    }

    /** Signed-in news: the news of the user's campus, then the school's. */
    private Reply myNews(String userId) {
        JsonArray items = new JsonArray();
        JsonObject campusNews = data.getAsJsonObject("campusNews");
        String campus = findUser(userId).get("campus").getAsString();
        if (campusNews.has(campus)) {
            items.addAll(campusNews.getAsJsonArray(campus));
        }
        items.addAll(data.getAsJsonArray("news"));
        return json(obj("response", render(items, DATE_PATTERN)));
    }

    /** A campus feed: the campus of the user X-User names, or every campus for a public call. */
    private JsonElement campusFeed(JsonObject feed, Headers headers) {
        JsonObject campuses = feed.getAsJsonObject("campus");
        JsonObject user = findUser(headers.getFirst("X-User"));
        JsonArray posts = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : campuses.entrySet()) {
            if (user == null || entry.getKey().equals(user.get("campus").getAsString())) {
                posts.addAll(entry.getValue().getAsJsonArray());
            }
        }
        return render(posts, DATE_PATTERN);
    }

    /** The associations of the user's campus; 404 for a campus that has none. */
    private Reply associations(String userId) {
        JsonObject associations = data.getAsJsonObject("associations");
        String campus = findUser(userId).get("campus").getAsString();
        if (!associations.has(campus)) {
            return status(404);
        }
        return json(obj("response", render(associations.get(campus), DATE_PATTERN)));
    }

    private JsonObject findAd(int id) {
        for (JsonElement ad : data.getAsJsonArray("ads")) {
            if (ad.getAsJsonObject().get("id").getAsInt() == id) {
                return ad.getAsJsonObject();
            }
        }
        return null;
    }

    /** The entries of one ad. */
    private Reply ad(int id) {
        JsonObject ad = findAd(id);
        return ad == null ? status(404) : json(obj("response", render(ad.get("entries"), AD_DATE_PATTERN)));
    }

    /** A contact request about one ad entry, stored as "contact"; the answer is a text naming the entry. */
    private Reply contact(String userId, String entryId) {
        for (JsonElement ad : data.getAsJsonArray("ads")) {
            for (JsonElement entry : ad.getAsJsonObject().getAsJsonArray("entries")) {
                if (entry.getAsJsonObject().get("id").getAsString().equals(entryId)) {
                    JsonObject contact = obj("user", new JsonPrimitive(userId.isEmpty() ? "PUBLIC" : userId));
                    contact.add("ad", ad.getAsJsonObject().get("id"));
                    contact.addProperty("entry", entryId);
                    keep("contact", contact);
                    String answer = "Contact request sent: " + entry.getAsJsonObject().get("title").getAsString();
                    return new Reply(200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return status(404);
    }

    /** A brochure request (the form's JSON), stored as "brochure"; it needs an e-mail address. */
    private Reply brochure(String body) {
        JsonElement request = parseOrString(body);
        if (!request.isJsonObject() || !request.getAsJsonObject().has("email")
                || !request.getAsJsonObject().get("email").getAsString().contains("@")) {
            return status(400);
        }
        return store("brochure", request.getAsJsonObject());
    }

    // ---------------------------------------------------------------------------------------
    // Messaging API

    /** PUT registration {SchoolID, TerminalID, Email}: issues a verification token (as if mailed). */
    private Reply register(String body) {
        JsonElement request = parseOrString(body);
        if (!request.isJsonObject() || !request.getAsJsonObject().has("Email") || !request.getAsJsonObject().has("TerminalID")) {
            return status(400);
        }
        JsonObject registration = request.getAsJsonObject().deepCopy();
        registration.addProperty("VerificationToken", String.format("%08d", random.nextInt(100_000_000)));
        registration.addProperty("Token", newToken());
        registration.addProperty("verified", false);
        registration.addProperty("done", false);
        keep("registration", registration);
        return json(obj("Token", registration.get("Token")));
    }

    /** POST registration/verify {TerminalID, Email, VerificationToken}: answers the access "Token". */
    private Reply verify(String body) {
        JsonElement request = parseOrString(body);
        if (request.isJsonObject()) {
            JsonObject r = request.getAsJsonObject();
            JsonObject registration = latestRegistration("TerminalID", r.get("TerminalID"));
            if (registration != null && registration.get("Email").equals(r.get("Email"))
                    && registration.get("VerificationToken").equals(r.get("VerificationToken"))) {
                registration.addProperty("verified", true);
                return json(obj("Token", registration.get("Token")));
            }
        }
        return status(401);
    }

    /** POST registration/done with the verified registration's bearer token. */
    private Reply registrationDone(Headers headers) {
        JsonObject registration = bearer(headers);
        if (registration == null || !registration.get("verified").getAsBoolean()) {
            return status(401);
        }
        registration.addProperty("done", true);
        return json(obj("Status", new JsonPrimitive("done")));
    }

    /** GET tags with a completed registration's bearer token. */
    private Reply tags(Headers headers) {
        JsonObject registration = bearer(headers);
        if (registration == null || !registration.get("done").getAsBoolean()) {
            return status(401);
        }
        return json(data.get("tags"));
    }

    private JsonObject bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        return auth == null || !auth.startsWith("Bearer ") ? null : latestRegistration("Token", new JsonPrimitive(auth.substring(7)));
    }

    private JsonObject latestRegistration(String key, JsonElement value) {
        List<JsonObject> registrations = stored.getOrDefault("registration", Collections.emptyList());
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).get(key).equals(value)) {
                return registrations.get(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private Reply store(String kind, JsonObject item) {
        keep(kind, item);
        return json(obj("response", new JsonPrimitive("OK")));
    }

    /** Adds item to what was posted under kind (see stored). */
    private void keep(String kind, JsonObject item) {
        stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(item);
    }

    /** A fresh random token (session or messaging access token). */
    private String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static JsonElement parseOrString(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return new JsonPrimitive(body);
        }
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int code) {
        return new Reply(code, "text/plain", new byte[0]);
    }

    /** A deep copy with "@+N HH:mm" dates, "{base}" and "{png64}" filled in. */
    private JsonElement render(JsonElement e, String datePattern) {
        if (e == null || e.isJsonNull()) {
            return e;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                copy.add(render(item, datePattern));
            }
            return copy;
        }
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), render(entry.getValue(), datePattern));
            }
            return copy;
        }
        if (!e.getAsJsonPrimitive().isString()) {
            return e;
        }
        String s = e.getAsString();
        Matcher m = DAY_MARK.matcher(s);
        if (m.matches()) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(1)));
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            day.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
            day.set(Calendar.SECOND, 0);
            return new JsonPrimitive(new SimpleDateFormat(datePattern, Locale.US).format(day.getTime()));
        }
        if (s.equals("{png64}")) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(png("profile")));
        }
        return new JsonPrimitive(s.replace("{base}", base()));
    }

    /** A small PNG of one colour taken from the name. */
    private static byte[] png(String name) {
        int width = 64;
        int height = 48;
        int rgb = 0x303030 | (name.hashCode() & 0xc0c0c0);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    z.write(0);
                    for (int x = 0; x < width; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(body.length);
        d.write(name);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }
}
