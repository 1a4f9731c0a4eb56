/*
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on localhost with
 * the endpoints that the app's API clients (core.api LoginApi, GenericApiImpl, DocumentApi) call.
 * Agents, settings and an optional menu come from a data file (stubs/backend-data.json); all other
 * state (devices, OTPs, keys, failed attempts, tokens, requests, documents) is kept in memory while
 * it runs. OTPs are printed to its log in place of an SMS.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Endpoints (all POST, JSON in and out; errors are HTTP 4xx with an ErrorResponseDto-shaped body
 * {description, errorDisplay, code, remainingAttempts}):
 * <ul>
 * <li>api/customer/status {msisdn}: registration state; an agent pending an initial PIN gets an OTP</li>
 * <li>api/device/verification {msisdn, deviceId}: issues the device's verification OTP</li>
 * <li>api/device/keys {deviceId, otp}: checks that OTP and issues the device's future keys</li>
 * <li>api/customer/pin {msisdn, otpId, otp, pin, ksn}: sets the initial PIN after its OTP</li>
 * <li>api/auth/login {msisdn, pin, ksn}: checks the PIN block, counts failed attempts, answers
 * with a token, the agent's record, the settings and the menu</li>
 * <li>api/request/{resource} (bearer token): stores a generic request, answers with a reference
 * and response code "000"</li>
 * <li>api/document (bearer token): stores a document</li>
 * </ul>
 */
public class BackendServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA_FILE = "stubs/backend-data.json";

    static final String REGISTERED = "REGISTERED";
    static final String PENDING_REGISTRATION = "PENDING_REGISTRATION";
    static final String PENDING_INITIAL_PIN = "PENDING_INITIAL_PIN";

    /** An agent as read from the data file, plus its failed attempts and initial-PIN OTP. */
    static class Agent {
        String msisdn;
        String pin;
        String state;
        String participantId;
        String firstName;
        String lastName;
        String salutation;
        List<Object> linkedAccounts;
        List<Object> linkedCards;
        int failedAttempts;
        String otpId;
        String otp;
    }

    static class Device {
        String otp;
        Map<Integer, String> keys = new LinkedHashMap<>();
    }

    static class Data {
        int maxPinAttempts = 3;
        List<Agent> agents = new ArrayList<>();
        Map<String, String> settings = new LinkedHashMap<>();
        /** Required items per resource; a resource not listed is unknown. */
        Map<String, List<String>> resources = new LinkedHashMap<>();
        JsonElement menu;
    }

    static class HttpError extends RuntimeException {
        final int status;
        final String code;
        final Integer remainingAttempts;

        HttpError(int status, String code, String message) {
            this(status, code, message, null);
        }

        HttpError(int status, String code, String message, Integer remainingAttempts) {
            super(message);
            this.status = status;
            this.code = code;
            this.remainingAttempts = remainingAttempts;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenSecret = new byte[32];
    private final Data data;
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, Object>> requests = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    private String lastSms;
    private HttpServer server;

    public BackendServer() throws IOException {
        this(DEFAULT_DATA_FILE);
    }

    public BackendServer(String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Agent agent : data.agents)
            agents.put(agent.msisdn, agent);
        random.nextBytes(tokenSecret);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        log("listening on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The text of the last SMS sent (printed to the log). */
    public String lastSms() {
        return lastSms;
    }

    public Map<String, Map<String, Object>> getRequests() {
        return requests;
    }

    public Map<String, Map<String, Object>> getDocuments() {
        return documents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        int status = 200;
        Object reply;
        try {
            Map<String, Object> body;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = gson.fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
            }
            if (!"POST".equals(exchange.getRequestMethod()) || body == null)
                throw new HttpError(400, "BAD_REQUEST", "A JSON body must be posted");
            reply = dispatch(path, body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (HttpError e) {
            status = e.status;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("description", e.getMessage());
            error.put("errorDisplay", e.getMessage());
            error.put("code", e.code);
            error.put("remainingAttempts", e.remainingAttempts);
            reply = error;
        } catch (RuntimeException e) {
            status = 400;
            reply = Map.of("description", String.valueOf(e.getMessage()), "errorDisplay", "Invalid request", "code", "BAD_REQUEST");
        }
        log(exchange.getRequestMethod() + " /api/" + path + " -> " + status);
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(String path, Map<String, Object> body, String authorization) {
        switch (path) {
            case "customer/status":
                return customerStatus(body);
            case "device/verification":
                return deviceVerification(body);
            case "device/keys":
                return deviceKeys(body);
            case "customer/pin":
                return setInitialPin(body);
            case "auth/login":
                return login(body);
            case "document":
                authorise(authorization);
                return document(body);
            default:
                if (path.startsWith("request/")) {
                    authorise(authorization);
                    return request(path.substring("request/".length()), body);
                }
                throw new HttpError(404, "NOT_FOUND", "Unknown resource: " + path);
        }
    }

    private Object customerStatus(Map<String, Object> body) {
        String msisdn = required(body, "msisdn");
        Agent agent = agents.get(msisdn);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("msisdn", msisdn);
        reply.put("registered", agent != null && !PENDING_REGISTRATION.equals(agent.state));
        reply.put("pendingRegistration", agent != null && PENDING_REGISTRATION.equals(agent.state));
        if (agent != null && PENDING_INITIAL_PIN.equals(agent.state)) {
            agent.otpId = UUID.randomUUID().toString();
            agent.otp = digits(6);
            String reference = letters(4);
            sms(msisdn, "Your OTP to set your PIN is " + agent.otp + " (ref " + reference + ")");
            reply.put("pendingInitialPinOtpValue", true);
            reply.put("initialPinOtpId", agent.otpId);
            reply.put("initialPinOtpReference", reference);
        }
        return reply;
    }

    private Object deviceVerification(Map<String, Object> body) {
        String msisdn = required(body, "msisdn");
        String deviceId = required(body, "deviceId");
        if (!agents.containsKey(msisdn))
            throw new HttpError(404, "NOT_REGISTERED", "The number " + msisdn + " is not registered");
        Device device = devices.computeIfAbsent(deviceId, id -> new Device());
        device.otp = digits(6);
        String reference = letters(4);
        sms(msisdn, "Your device verification OTP is " + device.otp + " (ref " + reference + ")");
        return Map.of("responseCode", "000", "responseDescription", "OTP sent", "otpReference", reference);
    }

    private Object deviceKeys(Map<String, Object> body) {
        Device device = devices.get(required(body, "deviceId"));
        String otp = required(body, "otp");
        if (device == null || device.otp == null || !device.otp.equals(otp))
            throw new HttpError(400, "INVALID_OTP", "The OTP is not valid");
        device.otp = null;
        device.keys.clear();
        List<Map<String, Object>> keys = new ArrayList<>();
        for (int index = 1; index <= 10; index++) {
            String key = hex(16);
            device.keys.put(index, key);
            keys.add(Map.of("index", index, "key", key));
        }
        return Map.of("responseCode", "000", "currentKeyIndex", 1, "keys", keys);
    }

    private Object setInitialPin(Map<String, Object> body) {
        String msisdn = required(body, "msisdn");
        Agent agent = agents.get(msisdn);
        if (agent == null || !PENDING_INITIAL_PIN.equals(agent.state))
            throw new HttpError(400, "NO_INITIAL_PIN", "No initial PIN is expected for " + msisdn);
        if (agent.otpId == null || !agent.otpId.equals(body.get("otpId")) || !agent.otp.equals(body.get("otp")))
            return Map.of("rspCode", "001", "description", "The OTP is not valid");
        String pin = pin(msisdn, required(body, "pin"), required(body, "ksn"));
        if (pin == null)
            return Map.of("rspCode", "002", "description", "The PIN could not be read");
        agent.pin = pin;
        agent.state = REGISTERED;
        agent.failedAttempts = 0;
        agent.otpId = null;
        agent.otp = null;
        log("initial PIN set for " + msisdn);
        return Map.of("rspCode", "000", "description", "PIN set");
    }

    private Object login(Map<String, Object> body) {
        String msisdn = required(body, "msisdn");
        Agent agent = agents.get(msisdn);
        if (agent == null)
            throw new HttpError(404, "NOT_REGISTERED", "The number " + msisdn + " is not registered");
        if (PENDING_REGISTRATION.equals(agent.state))
            throw new HttpError(403, "PENDING_REGISTRATION", "The registration is not complete");
        if (PENDING_INITIAL_PIN.equals(agent.state))
            throw new HttpError(403, "PENDING_INITIAL_PIN", "An initial PIN must be set");
        if (agent.failedAttempts >= data.maxPinAttempts)
            throw new HttpError(403, "ACCOUNT_LOCKED", "The account is locked");
        String pin = pin(msisdn, required(body, "pin"), required(body, "ksn"));
        if (!agent.pin.equals(pin)) {
            agent.failedAttempts++;
            int remaining = data.maxPinAttempts - agent.failedAttempts;
            if (remaining <= 0)
                throw new HttpError(403, "ATTEMPTS_EXCEEDED", "PIN attempts exceeded");
            throw new HttpError(401, "INVALID_PIN", "Invalid PIN", remaining);
        }
        agent.failedAttempts = 0;

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("msisdn", agent.msisdn);
        record.put("firstName", agent.firstName);
        record.put("lastName", agent.lastName);
        record.put("salutation", agent.salutation);
        record.put("active", true);
        record.put("deviceDetailsRegistered", true);
        record.put("linkedAccounts", agent.linkedAccounts);
        record.put("linkedCards", agent.linkedCards);
        List<Map<String, Object>> settings = new ArrayList<>();
        for (Map.Entry<String, String> setting : data.settings.entrySet())
            settings.add(Map.of("key", setting.getKey(), "value", setting.getValue()));

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("token", token(agent));
        reply.put("customerRecord", record);
        reply.put("settings", settings);
        if (data.menu != null)
            reply.put("menu", Map.of("id", "menu", "data", gson.toJson(data.menu)));
        return reply;
    }

    private Object request(String resource, Map<String, Object> body) {
        List<String> requiredItems = data.resources.get(resource);
        if (requiredItems == null)
            throw new HttpError(404, "NOT_FOUND", "Unknown resource: " + resource);
        for (String item : requiredItems)
            required(body, item);
        String reference = body.get("reference") != null ? body.get("reference").toString() : UUID.randomUUID().toString();
        requests.put(reference, body);
        log("stored " + resource + " request " + reference + ": " + gson.toJson(body));
        Map<String, Object> reply = new LinkedHashMap<>(body);
        reply.put("reference", reference);
        reply.put("responseCode", "000");
        reply.put("responseDescription", "Transaction successful");
        return reply;
    }

    private Object document(Map<String, Object> body) {
        required(body, "data");
        String id = UUID.randomUUID().toString();
        body.put("id", id);
        documents.put(id, body);
        log("stored document " + id + " (" + body.get("type") + ", " + body.get("displayName") + ")");
        Map<String, Object> reply = new LinkedHashMap<>(body);
        reply.remove("data");
        return reply;
    }

    private void authorise(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))
            throw new HttpError(401, "UNAUTHORISED", "Log in first");
    }

    /**
     * The PIN in a PIN block encrypted under the device key that the KSN names (the device id
     * followed by four hex digits of the key index): decrypted, then undone with the number's
     * digits as in ISO 9564 format 0. Null when the block is not a format-0 block.
     */
    private String pin(String msisdn, String encryptedPinBlock, String ksn) {
        Device device = devices.get(ksn.substring(0, ksn.length() - 4));
        String key = device == null ? null : device.keys.get(Integer.parseInt(ksn.substring(ksn.length() - 4), 16));
        if (key == null)
            throw new HttpError(401, "NO_KEYS", "The device has no keys for " + ksn);
        String block = xor(decrypt3Des(key, encryptedPinBlock), panField(msisdn));
        int length = Character.digit(block.charAt(1), 16);
        if (block.charAt(0) != '0' || length < 4 || length > 12)
            return null;
        return block.substring(2, 2 + length);
    }

    static String panField(String msisdn) {
        String digits = msisdn.replaceAll("\\D", "");
        String account = digits.substring(0, digits.length() - 1);
        account = "000000000000" + account.substring(Math.max(0, account.length() - 12));
        return "0000" + account.substring(account.length() - 12);
    }

    static String xor(String a, String b) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < a.length(); i++)
            result.append(Character.forDigit(Character.digit(a.charAt(i), 16) ^ Character.digit(b.charAt(i), 16), 16));
        return result.toString().toUpperCase();
    }

    private static String decrypt3Des(String keyHex, String dataHex) {
        try {
            byte[] key = bytes(keyHex.length() == 32 ? keyHex + keyHex.substring(0, 16) : keyHex);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return hex(cipher.doFinal(bytes(dataHex)));
        } catch (Exception e) {
            throw new HttpError(400, "BAD_PIN_BLOCK", "The PIN block could not be decrypted");
        }
    }

    /** A JWT (HS256) whose payload carries the agent's number as sub and participant id. */
    private String token(Agent agent) {
        JsonObject user = new JsonObject();
        user.addProperty("participantId", agent.participantId);
        user.addProperty("msisdn", agent.msisdn);
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", agent.msisdn);
        payload.add("user", user);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
            String token = unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
            tokens.add(token);
            return token;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String required(Map<String, Object> body, String item) {
        Object value = body.get(item);
        if (value == null || value.toString().isEmpty())
            throw new HttpError(400, "MISSING_ITEM", "Missing required item: " + item);
        return value.toString();
    }

    private void sms(String msisdn, String text) {
        lastSms = text;
        log("SMS to " + msisdn + ": " + text);
    }

    private String digits(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++)
            result.append(random.nextInt(10));
        return result.toString();
    }

    private String letters(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++)
            result.append((char) ('A' + random.nextInt(26)));
        return result.toString();
    }

    private String hex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes)
            result.append(String.format("%02X", b));
        return result.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return result;
    }

    private static void log(String message) {
        System.out.println("[backend] " + message);
    }
}
