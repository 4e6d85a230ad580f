/*
 * Stand-in for the lock maker's cloud API (the server behind AndroidHttpURL.BASE_URL, which the
 * system property "haas.base_url" points here). It serves the requests the app sends, on
 * 127.0.0.1 over plain http, with all state in memory. SMS verification codes are printed on the
 * console instead of being sent.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** The app reads this code in any error body as "login expired" and logs out. */
    private static final long CODE_LOGIN_EXPIRED = 10002L;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    private final Map<String, User> users = new HashMap<>();          // by cellphone
    private final Map<String, User> tokens = new HashMap<>();         // by access token
    private final Map<String, String> codes = new HashMap<>();        // cellphone -> last SMS code
    private final Map<String, Lock> locks = new LinkedHashMap<>();    // by lock_id
    private int nextLockId = 1;
    private String failNext;
    private String dropping;

    private static class User {
        String cellphone;
        String password;
    }

    /** Serialized with the field names the app's Lock bean reads; transient fields stay out. */
    private static class Lock {
        String lock_id;
        String bluetooth_mac;
        String lock_token;
        Integer is_active;
        String remark;
        String lock_code;
        String address;
        String mcu_version;
        String sync_time;
        transient User owner;
        transient List<JsonObject> authorities = new ArrayList<>();
        transient List<JsonObject> fingers = new ArrayList<>();
        transient List<JsonObject> events = new ArrayList<>();
    }

    private static class ApiError extends Exception {
        final int status;
        final long code;
        final String field;

        ApiError(int status, long code, String field, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.field = field;
        }

        ApiError(int status, String field, String message) {
            this(status, status, field, message);
        }
    }

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static CloudServer start(int port) throws IOException {
        CloudServer cloudServer = new CloudServer(port);
        cloudServer.server.start();
        return cloudServer;
    }

    /** For example "http://127.0.0.1:8080"; the value for the "haas.base_url" property. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last verification code sent to this phone, or null. */
    public synchronized String verificationCode(String cellphone) {
        return codes.get(cellphone);
    }

    /** Forgets every issued token, so the next /api/user request answers code 10002. */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    /** The next request to a path ending with this answers 503, as a server briefly down does. */
    public synchronized void failNext(String pathEnd) {
        failNext = pathEnd;
    }

    /** Requests to a path ending with this lose their connection unanswered, as on a lost network; null stops it. */
    public synchronized void drop(String pathEnd) {
        dropping = pathEnd;
    }

    /** What the server holds for a lock: kind "authorities", "fingers" or "events"; empty if no such lock. */
    public synchronized List<JsonObject> records(String lockId, String kind) {
        Lock lock = locks.get(lockId);
        if (lock == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(kind.equals("authorities") ? lock.authorities : kind.equals("fingers") ? lock.fingers : lock.events);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer cloudServer = start(port);
        System.out.println("Cloud server stand-in at " + cloudServer.baseUrl());
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            JsonObject in = readBody(exchange.getRequestBody());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Object out;
            synchronized (this) {
                if (dropping != null && exchange.getRequestURI().getPath().endsWith(dropping)) {
                    exchange.close();
                    return;
                }
                if (failNext != null && exchange.getRequestURI().getPath().endsWith(failNext)) {
                    failNext = null;
                    throw new ApiError(503, null, "the service is unavailable");
                }
                out = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), auth, in);
            }
            status = 200;
            body = gson.toJson(out);
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            if (e.field != null) {
                JsonArray messages = new JsonArray();
                messages.add(e.getMessage());
                JsonObject errors = new JsonObject();
                errors.add(e.field, messages);
                error.add("errors", errors);
            }
            body = error.toString();
        } catch (RuntimeException e) {
            // e.g. an object where a text field was expected; still answer with an error body
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("code", 500);
            error.addProperty("message", String.valueOf(e));
            body = error.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private JsonObject readBody(InputStream is) throws IOException, ApiError {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // falls through to the error below
        }
        throw new ApiError(400, null, "the body is not a json object");
    }

    private Object route(String method, String path, String auth, JsonObject in) throws ApiError {
        // "/api/user/locks/7/fingers/3" -> [user, locks, 7, fingers, 3]
        String rest = path.substring("/api".length());
        String[] p = rest.startsWith("/") ? rest.substring(1).split("/") : new String[]{""};
        int n = p.length;

        if (n == 1 && p[0].equals("sendRegValid") && (method.equals("POST") || method.equals("PUT"))
                || n == 1 && p[0].equals("sendPwValid") && method.equals("POST")) {
            return sendCode(in);
        }
        if (n == 1 && p[0].equals("register") && method.equals("POST")) {
            return register(in);
        }
        if (n == 1 && p[0].equals("resetPw") && method.equals("POST")) {
            return resetPassword(in);
        }
        if (n == 1 && p[0].equals("oauth") && method.equals("POST")) {
            return login(in);
        }
        if (p[0].equals("user")) {
            User user = authenticate(auth);
            if (n == 1 && method.equals("PUT")) {
                return changePhone(user, in);
            }
            if (n == 2 && p[1].equals("resetPw") && method.equals("PUT")) {
                return changePassword(user, in);
            }
            if (n >= 2 && p[1].equals("locks")) {
                if (n == 2 && method.equals("GET")) {
                    return listLocks(user);
                }
                if (n == 2 && method.equals("POST")) {
                    return addLock(user, in);
                }
                if (n >= 3) {
                    Lock lock = findLock(user, p[2]);
                    if (n == 3 && method.equals("PUT")) {
                        lock.remark = str(in, "remark");
                        lock.address = str(in, "address");
                        return lock;
                    }
                    if (n == 3 && method.equals("DELETE")) {
                        locks.remove(lock.lock_id);
                        return new JsonObject();
                    }
                    if (n == 4 && p[3].equals("mcu") && method.equals("PUT")) {
                        lock.mcu_version = str(in, "mcu_version");
                        return lock;
                    }
                    if (n == 4 && p[3].equals("active") && method.equals("PUT")) {
                        lock.is_active = 1;
                        if (str(in, "remark") != null) {
                            lock.remark = str(in, "remark");
                        }
                        if (str(in, "sync_time") != null) {
                            lock.sync_time = str(in, "sync_time");
                        }
                        return lock;
                    }
                    if (n == 4 && p[3].equals("authorities") && method.equals("POST")) {
                        return putRecord(lock, lock.authorities, "auth_id", in);
                    }
                    if (n == 5 && p[3].equals("authorities") && method.equals("DELETE")) {
                        return deleteRecord(lock.authorities, "auth_id", p[4], "the authority is not exists");
                    }
                    if (n == 4 && p[3].equals("fingers") && method.equals("POST")) {
                        return putRecord(lock, lock.fingers, "finger_id", in);
                    }
                    if (n == 5 && p[3].equals("fingers") && method.equals("DELETE")) {
                        return deleteRecord(lock.fingers, "finger_id", p[4], "the finger is not exists");
                    }
                    if (n == 4 && p[3].equals("events") && method.equals("POST")) {
                        return addEvents(lock, in);
                    }
                }
            }
        }
        throw new ApiError(404, null, "not found");
    }

    private Object sendCode(JsonObject in) throws ApiError {
        String cellphone = required(in, "cellphone");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(cellphone, code);
        System.out.println("[SMS to " + cellphone + "] verification code: " + code);
        return new JsonObject();
    }

    private void checkCode(String cellphone, JsonObject in) throws ApiError {
        String code = str(in, "valid_code");
        if (code == null || !code.equals(codes.get(cellphone))) {
            throw new ApiError(422, "valid_code", "sms valid code error");
        }
    }

    private String newPassword(JsonObject in) throws ApiError {
        String password = required(in, "password");
        if (!password.equals(str(in, "password_confirmation"))) {
            throw new ApiError(422, "password", "the password confirmation does not match");
        }
        return password;
    }

    private Object register(JsonObject in) throws ApiError {
        String cellphone = required(in, "cellphone");
        checkCode(cellphone, in);
        if (users.containsKey(cellphone)) {
            throw new ApiError(422, "cellphone", "the cellphone has already been taken");
        }
        User user = new User();
        user.cellphone = cellphone;
        user.password = newPassword(in);
        users.put(cellphone, user);
        codes.remove(cellphone);
        return token(user);
    }

    private Object resetPassword(JsonObject in) throws ApiError {
        String cellphone = required(in, "cellphone");
        checkCode(cellphone, in);
        User user = users.get(cellphone);
        if (user == null) {
            throw new ApiError(404, "cellphone", "the user is not exists");
        }
        user.password = newPassword(in);
        codes.remove(cellphone);
        return userJson(user);
    }

    private Object login(JsonObject in) throws ApiError {
        User user = users.get(str(in, "cellphone"));
        if (user == null) {
            throw new ApiError(404, "cellphone", "the user is not exists");
        }
        if (!user.password.equals(str(in, "password"))) {
            throw new ApiError(422, "password", "the password is error");
        }
        return token(user);
    }

    private JsonObject token(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token.toString());
        return result;
    }

    private User authenticate(String auth) throws ApiError {
        User user = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            user = tokens.get(auth.substring("Bearer ".length()));
        }
        if (user == null) {
            throw new ApiError(401, CODE_LOGIN_EXPIRED, "token", "the token is invalid or expired");
        }
        return user;
    }

    private Object changePhone(User user, JsonObject in) throws ApiError {
        String cellphone = required(in, "cellphone");
        checkCode(cellphone, in);
        User other = users.get(cellphone);
        if (other != null && other != user) {
            throw new ApiError(422, "cellphone", "the cellphone has already been taken");
        }
        users.remove(user.cellphone);
        user.cellphone = cellphone;
        users.put(cellphone, user);
        codes.remove(cellphone);
        return userJson(user);
    }

    private Object changePassword(User user, JsonObject in) throws ApiError {
        if (!user.password.equals(str(in, "old_password"))) {
            throw new ApiError(422, "old_password", "the old password id error");
        }
        user.password = newPassword(in);
        return userJson(user);
    }

    private JsonObject userJson(User user) {
        JsonObject result = new JsonObject();
        result.addProperty("cellphone", user.cellphone);
        return result;
    }

    private Object listLocks(User user) {
        List<Lock> data = new ArrayList<>();
        for (Lock lock : locks.values()) {
            if (lock.owner == user) {
                data.add(lock);
            }
        }
        JsonObject result = new JsonObject();
        result.add("data", gson.toJsonTree(data));
        return result;
    }

    private Object addLock(User user, JsonObject in) throws ApiError {
        String mac = required(in, "bluetooth_mac");
        for (Lock lock : locks.values()) {
            if (lock.bluetooth_mac.equalsIgnoreCase(mac)) {
                throw new ApiError(422, "bluetooth_mac", "the lock " + mac + " is added");
            }
        }
        Lock lock = new Lock();
        lock.owner = user;
        lock.lock_id = String.valueOf(nextLockId++);
        lock.bluetooth_mac = mac;
        String lockToken;
        do {
            lockToken = String.format("%04d", random.nextInt(10000));
        } while (lockToken.equals(LockDevice.FACTORY_CODE));
        lock.lock_token = lockToken;
        lock.is_active = 0;
        lock.remark = str(in, "remark");
        lock.lock_code = str(in, "lock_code");
        lock.address = str(in, "address");
        lock.sync_time = str(in, "sync_time");
        if (lock.sync_time == null) {
            lock.sync_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
        }
        locks.put(lock.lock_id, lock);
        return lock;
    }

    private Lock findLock(User user, String lockId) throws ApiError {
        Lock lock = locks.get(lockId);
        if (lock == null || lock.owner != user) {
            throw new ApiError(404, "lock_id", "the lock is not exists");
        }
        return lock;
    }

    /** Stores the posted record with its lock, replacing one with the same id. */
    private Object putRecord(Lock lock, List<JsonObject> records, String idField, JsonObject in) throws ApiError {
        String id = required(in, idField);
        deleteIfPresent(records, idField, id);
        in.addProperty("lock_id", lock.lock_id);
        records.add(in);
        return in;
    }

    private Object deleteRecord(List<JsonObject> records, String idField, String id, String notFound) throws ApiError {
        if (!deleteIfPresent(records, idField, id)) {
            throw new ApiError(404, idField, notFound);
        }
        return new JsonObject();
    }

    private boolean deleteIfPresent(List<JsonObject> records, String idField, String id) {
        for (Iterator<JsonObject> it = records.iterator(); it.hasNext(); ) {
            if (id.equals(str(it.next(), idField))) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private Object addEvents(Lock lock, JsonObject in) throws ApiError {
        JsonElement events = in.get("events");
        if (events == null || !events.isJsonArray()) {
            throw new ApiError(422, "events", "the events field is required");
        }
        JsonArray added = new JsonArray();
        for (JsonElement element : events.getAsJsonArray()) {
            if (element.isJsonObject()) {
                JsonObject event = element.getAsJsonObject();
                event.addProperty("lock_id", lock.lock_id);
                lock.events.add(event);
                added.add(event);
            }
        }
        JsonObject result = new JsonObject();
        result.add("data", added);
        return result;
    }

    private static String str(JsonObject in, String name) {
        JsonElement value = in.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String required(JsonObject in, String name) throws ApiError {
        String value = str(in, name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(422, name, "the " + name + " field is required");
        }
        return value;
    }
}
