// Stands in for the app's backend, which cannot be had here: a small HTTP server on 127.0.0.1
// (the JDK's HttpServer) serving the endpoints of app.zaltedor.android.network.ApiInterface and the
// IAP calls of iap.PremiumAccessHelper, from stubs/backend/backend-data.json. It does the real work:
// checks credentials and tokens, issues and checks OTPs, registers users, serves pages, posts and
// attributes, keeps bookmarks and records purchases. Start with Backend.start() (tests, start runner) or
// `java backend.Backend [port]`.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Backend {
    /** Default data file, relative to the project root; the "backend.data" system property overrides it. */
    public static final String DATA_FILE = "stubs/backend/backend-data.json";

    private static HttpServer server;
    private static JsonObject data;
    private static final Map<String, String> tokens = new HashMap<>();       // access token -> users_id
    private static final Map<String, String> otps = new HashMap<>();         // "login:"/"reset:" + email -> OTP
    private static final Map<String, String> resetTokens = new HashMap<>(); // reset token -> email
    private static final Map<String, List<String>> bookmarks = new HashMap<>();
    private static final List<JsonObject> transactions = new ArrayList<>();
    private static final SecureRandom random = new SecureRandom();

    private Backend() {
    }

    /** Starts on a free port; returns the base URL. */
    public static String start() {
        return start(0);
    }

    /**
     * Starts on the given port (0 = any free one), loading the data file afresh, and points the
     * app at it through the "app.base.url" and "app.master.token" system properties.
     */
    public static synchronized String start(int port) {
        if (server != null) return url();
        try {
            load();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in cannot start: " + e, e);
        }
        server.createContext("/", Backend::handle);
        server.start();
        System.setProperty("app.base.url", url());
        System.setProperty("app.master.token", masterToken());
        return url();
    }

    public static void stop() {
        HttpServer running;
        // stop() waits for the dispatcher, whose handler may be waiting for this class's lock
        synchronized (Backend.class) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    /** Base URL ending with "/", e.g. http://127.0.0.1:34567/. */
    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static String masterToken() {
        return data.get("master_token").getAsString();
    }

    /** The OTP last sent for sign-in to this email (what the user would read in the mail). */
    public static synchronized String lastOtp(String email) {
        return otps.get("login:" + email.toLowerCase());
    }

    /** The OTP last sent for a password reset of this email. */
    public static synchronized String lastResetOtp(String email) {
        return otps.get("reset:" + email.toLowerCase());
    }

    /** Saved purchase transactions, as received. */
    public static synchronized List<JsonObject> transactions() {
        return new ArrayList<>(transactions);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    private static void load() throws IOException {
        Path path = Paths.get(System.getProperty("backend.data", DATA_FILE));
        String json;
        if (Files.exists(path)) {
            json = Files.readString(path);
        } else {
            // the test classpath carries the data file as a resource
            try (java.io.InputStream in = Backend.class.getResourceAsStream("/backend-data.json")) {
                if (in == null) throw new IOException("no " + path.toAbsolutePath());
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        data = JsonParser.parseString(json).getAsJsonObject();
        tokens.clear();
        otps.clear();
        resetTokens.clear();
        bookmarks.clear();
        transactions.clear();
        if (data.has("bookmarks")) {
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("bookmarks").entrySet()) {
                List<String> ids = new ArrayList<>();
                e.getValue().getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
                bookmarks.put(e.getKey(), ids);
            }
        }
    }

    /** A reply: HTTP status and JSON body. */
    private static final class Reply extends Exception {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    /** An error in the ErrorBody shape the app parses: message, error and errors[0].message. */
    private static Reply error(int code, String title, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", code);
        body.addProperty("error", title);
        body.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("message", message);
        errors.add(item);
        body.add("errors", errors);
        return new Reply(code, body);
    }

    private static JsonObject status(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        body.addProperty("message", message);
        return body;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement body;
        try {
            synchronized (Backend.class) {
                body = route(exchange);
            }
        } catch (Reply reply) {
            code = reply.code;
            body = reply.body;
        } catch (RuntimeException e) {
            code = 400;
            body = error(400, "Bad request", String.valueOf(e.getMessage())).body;
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonElement route(HttpExchange ex) throws Reply, IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        String master = ex.getRequestHeaders().getFirst("X-Master-Token");
        if (!masterToken().equals(master)) throw error(401, "Unauthorized", "Invalid app token.");
        JsonObject in = "POST".equals(method) ? readBody(ex) : new JsonObject();
        String[] parts = path.split("/");

        if ("GET".equals(method)) {
            switch (path) {
                case "settings":
                    return data.get("settings");
                case "attributes":
                    return data.get("attributes");
                case "user/profile":
                    return profile(user(ex));
                case "posts":
                case "pages":
                    return list(items(path), query);
                case "bookmarks": {
                    List<String> ids = bookmarks.getOrDefault(user(ex).get("users_id").getAsString(), new ArrayList<>());
                    JsonArray posts = new JsonArray();
                    for (String id : ids) {
                        JsonObject post = byId(items("posts"), id);
                        if (post != null) posts.add(post);
                    }
                    return list(posts, query);
                }
                default:
                    break;
            }
            if (parts.length == 2 && ("pages".equals(parts[0]) || "posts".equals(parts[0]))) {
                JsonObject item = byId(items(parts[0]), parts[1]);
                if (item == null) throw error(404, "Not found", "No " + parts[0].substring(0, parts[0].length() - 1) + " with id " + parts[1] + ".");
                return item;
            }
            if (parts.length == 3 && path.startsWith("iap/check-product-purchase/")) return checkPurchase(user(ex), parts[2]);
        } else if ("POST".equals(method)) {
            switch (path) {
                case "user/login-providers": {
                    JsonObject user = findUser(required(in, "email_address"));
                    JsonObject reply = status(200, user != null ? "Registered user." : "New user.");
                    reply.addProperty("is_registered", user != null);
                    JsonArray providers = new JsonArray();
                    if (user != null) {
                        providers.add("password");
                        providers.add("otp");
                        if (user.has("google_social_id")) providers.add("google");
                    }
                    reply.add("providers", providers);
                    return reply;
                }
                case "user/login":
                    return login(in);
                case "user/otp/send":
                    return sendOtp("login:", in);
                case "user/otp/verify":
                    return loginData(checkOtp("login:", in), "Login successful.");
                case "user/register":
                    return register(in);
                case "user/forgot-password/send-otp":
                    return sendOtp("reset:", in);
                case "user/forgot-password/verify-otp": {
                    JsonObject user = checkOtp("reset:", in);
                    String token = UUID.randomUUID().toString();
                    resetTokens.put(token, user.get("email_address").getAsString().toLowerCase());
                    JsonObject reply = status(200, "OTP verified.");
                    reply.addProperty("reset_token", token);
                    return reply;
                }
                case "user/forgot-password/reset": {
                    String resetToken = required(in, "reset_token");
                    String email = resetTokens.get(resetToken);
                    if (email == null) throw error(422, "Invalid token", "The reset link is invalid or has expired.");
                    String password = required(in, "password");
                    checkPassword(password);
                    findUser(email).addProperty("password", password);
                    resetTokens.remove(resetToken);
                    return status(200, "Password updated.");
                }
                case "bookmarks/add":
                case "bookmarks/remove":
                    return changeBookmarks(user(ex), in, path.endsWith("add"));
                case "iap/save-transaction":
                    return saveTransaction(user(ex), in);
                default:
                    break;
            }
        }
        throw error(404, "Not found", "No endpoint " + method + " /" + path + ".");
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            JsonObject form = new JsonObject();
            parseForm(text).forEach(form::addProperty);
            return form;
        }
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static String required(JsonObject in, String key) throws Reply {
        String value = text(in, key);
        if (value.isEmpty()) throw error(422, "Missing field", "The " + key + " field is required.");
        return value;
    }

    private static JsonArray items(String kind) {
        return data.getAsJsonArray(kind);
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement item : items) {
            if (id.equals(text(item.getAsJsonObject(), "id"))) return item.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject findUser(String email) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (email.equalsIgnoreCase(text(user.getAsJsonObject(), "email_address"))) return user.getAsJsonObject();
        }
        return null;
    }

    /** The signed-in user named by "Authorization: Bearer <access_token>", else 401. */
    private static JsonObject user(HttpExchange ex) throws Reply {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("(?i)^bearer\\s+", "").trim();
        String id = tokens.get(token);
        if (id != null) {
            for (JsonElement user : data.getAsJsonArray("users")) {
                if (id.equals(text(user.getAsJsonObject(), "users_id"))) return user.getAsJsonObject();
            }
        }
        throw error(401, "Unauthorized", "Your session has expired. Please sign in again.");
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject reply = new JsonObject();
        for (String key : new String[]{"users_id", "email_address", "name"}) reply.addProperty(key, text(user, key));
        return reply;
    }

    /** LoginData of a new session for the user. */
    private static JsonObject loginData(JsonObject user, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, text(user, "users_id"));
        JsonObject reply = status(200, message);
        reply.addProperty("users_id", text(user, "users_id"));
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "Bearer");
        return reply;
    }

    private static JsonObject login(JsonObject in) throws Reply {
        String email = required(in, "email_address");
        JsonObject user = findUser(email);
        if ("1".equals(text(in, "login_type").replace(".0", ""))) {
            String token = required(in, "social_access_token");
            if (user == null || !token.equals(text(user, "google_token"))) {
                throw error(422, "Google sign-in failed", "This Google account could not be verified.");
            }
            return loginData(user, "Login successful.");
        }
        if (user == null) throw error(404, "Account not found", "No account exists for " + email + ".");
        if (!text(user, "password").equals(text(in, "password"))) {
            throw error(422, "Incorrect password", "The password you entered is incorrect.");
        }
        return loginData(user, "Login successful.");
    }

    private static void checkPassword(String password) throws Reply {
        if (password.length() < 8) throw error(422, "Weak password", "The password must be at least 8 characters.");
    }

    private static JsonObject register(JsonObject in) throws Reply {
        String email = required(in, "email_address").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error(422, "Invalid email", "Please enter a valid email address.");
        if (findUser(email) != null) throw error(422, "Already registered", "An account already exists for " + email + ".");
        String password = required(in, "password");
        checkPassword(password);
        JsonObject user = new JsonObject();
        user.addProperty("users_id", String.valueOf(data.getAsJsonArray("users").size() + 1));
        user.addProperty("email_address", email);
        user.addProperty("password", password);
        user.addProperty("name", email.substring(0, email.indexOf('@')));
        data.getAsJsonArray("users").add(user);
        return loginData(user, "Registration successful.");
    }

    private static JsonObject sendOtp(String purpose, JsonObject in) throws Reply {
        String email = required(in, "email_address").toLowerCase();
        if (findUser(email) == null) throw error(404, "Account not found", "No account exists for " + email + ".");
        otps.put(purpose + email, String.format("%06d", random.nextInt(1_000_000)));
        return status(200, "A one-time code was sent to " + email + ".");
    }

    /** The user whose pending OTP matches; the OTP is used up. */
    private static JsonObject checkOtp(String purpose, JsonObject in) throws Reply {
        String email = required(in, "email_address").toLowerCase();
        String otp = required(in, "otp");
        if (!otp.equals(otps.get(purpose + email))) throw error(422, "Invalid code", "The code you entered is incorrect.");
        otps.remove(purpose + email);
        return findUser(email);
    }

    /** Posts or pages filtered by category, tag, attribute terms, author and featured flag, sorted, then skip/limit. */
    private static JsonArray list(JsonArray source, Map<String, String> query) {
        Set<String> categories = ids(query.get("filter[category]"));
        Set<String> tags = ids(query.get("filter[post_tag]"));
        Map<String, Set<String>> attributes = new HashMap<>();
        query.forEach((key, value) -> {
            if (key.matches("filter\\[.+]") && !key.matches("filter\\[(category|post_tag|is_featured)]")) attributes.put(key.substring(7, key.length() - 1), ids(value));
        });
        String author = query.get("author");
        boolean featuredOnly = "1".equals(query.get("filter[is_featured]"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : source) {
            JsonObject item = element.getAsJsonObject();
            if (!categories.isEmpty() && !matches(item, "categories", categories)) continue;
            if (!tags.isEmpty() && !matches(item, "tags", tags)) continue;
            if (!attributes.entrySet().stream().allMatch(a -> hasTerm(item, a.getKey(), a.getValue()))) continue;
            if (author != null && (!item.has("authorData") || !author.equals(text(item.getAsJsonObject("authorData"), "id")))) continue;
            if (featuredOnly && !"1".equals(text(item, "isFeatured"))) continue;
            found.add(item);
        }
        Comparator<JsonObject> byDate = Comparator.comparing(item -> text(item, "createdAt"));
        String sorting = query.getOrDefault("sorting", "desc");
        if ("asc".equals(sorting)) found.sort(byDate);
        else found.sort(byDate.reversed());
        int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JsonArray reply = new JsonArray();
        found.stream().skip(skip).limit(limit).forEach(reply::add);
        return reply;
    }

    private static Set<String> ids(String csv) {
        Set<String> ids = new HashSet<>();
        if (csv != null && !csv.isBlank()) ids.addAll(Arrays.asList(csv.split(",")));
        return ids;
    }

    private static boolean matches(JsonObject item, String key, Set<String> ids) {
        if (!item.has(key)) return false;
        for (JsonElement term : item.getAsJsonArray(key)) {
            if (ids.contains(text(term.getAsJsonObject(), "id"))) return true;
        }
        return false;
    }

    /** Whether the item has the attribute with this id and one of these terms. */
    private static boolean hasTerm(JsonObject item, String id, Set<String> terms) {
        if (!item.has("attributesData")) return false;
        for (JsonElement attribute : item.getAsJsonArray("attributesData")) {
            if (id.equals(text(attribute.getAsJsonObject(), "id")) && matches(attribute.getAsJsonObject(), "terms", terms)) return true;
        }
        return false;
    }

    private static JsonObject changeBookmarks(JsonObject user, JsonObject in, boolean add) throws Reply {
        if (!in.has("post_ids") || !in.get("post_ids").isJsonArray()) throw error(422, "Missing field", "The post_ids field is required.");
        List<String> ids = bookmarks.computeIfAbsent(text(user, "users_id"), k -> new ArrayList<>());
        for (JsonElement element : in.getAsJsonArray("post_ids")) {
            String id = element.getAsString();
            if (byId(items("posts"), id) == null) throw error(404, "Not found", "No post with id " + id + ".");
            ids.remove(id);
            if (add) ids.add(0, id);
        }
        return status(200, add ? "Bookmarks added." : "Bookmarks removed.");
    }

    private static JsonObject saveTransaction(JsonObject user, JsonObject in) throws Reply {
        String token = required(in, "purchase_token");
        required(in, "product_id");
        transactions.removeIf(t -> token.equals(text(t, "purchase_token")));
        JsonObject record = in.deepCopy();
        record.addProperty("users_id", text(user, "users_id"));
        transactions.add(record);
        JsonObject reply = status(200, "Transaction saved.");
        reply.addProperty("status", "saved");
        return reply;
    }

    /**
     * Entitlement of the signed-in user for base64(iap_product_id): the store products linked to
     * that id in settings, looked up in the user's saved transactions. 404 when none is found.
     */
    private static JsonObject checkPurchase(JsonObject user, String encodedId) throws Reply {
        String iapProductId = new String(Base64.getDecoder().decode(encodedId), StandardCharsets.UTF_8);
        Set<String> products = new HashSet<>();
        JsonObject iap = data.getAsJsonObject("settings").getAsJsonObject("billing")
                .getAsJsonObject("subscription_add_ons").getAsJsonObject("iap");
        for (JsonElement linking : iap.getAsJsonArray("iap_linkings")) {
            if (iapProductId.equals(text(linking.getAsJsonObject(), "iap_product_id"))) {
                products.add(text(linking.getAsJsonObject(), "product_id"));
            }
        }
        for (JsonObject t : transactions) {
            if (text(user, "users_id").equals(text(t, "users_id")) && products.contains(text(t, "product_id"))) {
                String state = text(t, "purchase_state");
                JsonObject reply = new JsonObject();
                reply.addProperty("status", "pending".equals(state) ? "pending"
                        : "cancelled".equals(state) || "refunded".equals(state) ? "no_entitlement" : "entitled");
                reply.addProperty("product_id", text(t, "product_id"));
                return reply;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "not_found");
        reply.addProperty("message", "No purchase found for " + iapProductId + ".");
        throw new Reply(404, reply);
    }
}
