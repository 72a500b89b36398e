/*
 * Stand-in for the OTA control server https://ota-server.example and the firmware host
 * https://drive.usercontent.google.com, servers that can't be had here. One HTTPS server on
 * 127.0.0.1:443 (the JVM's hosts file points both names here) enrolls agents, checks the
 * X-INFI signature of each signed post (401 when it doesn't verify), keeps heartbeats, serves
 * queued OTA commands signed with the agent's secret, records and echoes reports, and serves
 * firmware files by id from a folder, honouring Range.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OtaServer {
    private static final String[] COMMAND_FIELDS = {
            "jobId", "batchId", "commandNonce", "operationType", "firmwareId", "firmwareSha256",
            "expectedVersion", "firmwareUrl", "firmwareSizeBytes", "authorizedBy",
            "authorizedAt", "authorizationExpiresAt"
    };
    /** States after which a job is no longer served. */
    public static final String JOB_ENDS = "REBOOTING|FAILED|SUCCEEDED";
    private static OtaServer running;

    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> enrolled = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> heartbeats = new ConcurrentHashMap<>();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSONObject>> commands = new ConcurrentHashMap<>();
    private final File hostDir = new File(System.getProperty("standin.hostDir"));

    /** Starts the server once per JVM, with the keystore that the build makes. */
    public static synchronized OtaServer start() throws Exception {
        if (running != null) return running;
        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        OtaServer server = new OtaServer();
        https.createContext("/api/ota/agents/", server::control);
        https.createContext("/download", server::firmware);
        https.start();
        return running = server;
    }

    /**
     * Queues an OTA job for the agent: the firmware file is served by a new id, and its size and
     * SHA-256 go into the signed command. Returns the queued command; a caller that changes it
     * calls sign again.
     */
    public JSONObject otaCommand(String agentId, File firmware, String version) throws Exception {
        String id = "fw-" + UUID.randomUUID();
        Files.createSymbolicLink(new File(hostDir, id).toPath(), firmware.getAbsoluteFile().toPath());
        Instant now = Instant.now();
        JSONObject command = new JSONObject()
                .put("jobId", "job-" + UUID.randomUUID())
                .put("batchId", "batch-" + now.toEpochMilli())
                .put("commandNonce", UUID.randomUUID().toString())
                .put("operationType", "OTA")
                .put("firmwareId", id)
                .put("firmwareSha256", sha256(firmware))
                .put("expectedVersion", version)
                .put("firmwareUrl", "https://drive.usercontent.google.com/download?id=" + id
                        + "&export=download&confirm=t")
                .put("firmwareSizeBytes", firmware.length())
                .put("authorizedBy", "staff@ota-server.example")
                .put("authorizedAt", now.toString())
                .put("authorizationExpiresAt", now.plusSeconds(3600).toString());
        sign(agentId, command);
        commands.computeIfAbsent(agentId, a -> new CopyOnWriteArrayList<>()).add(command);
        log("queued " + command.getString("jobId") + " for " + agentId + ": " + version);
        return command;
    }

    /** Signs the command's twelve fields, joined by newlines, with the agent's secret. */
    public void sign(String agentId, JSONObject command) throws Exception {
        List<String> values = new ArrayList<>();
        for (String field : COMMAND_FIELDS) {
            Object value = command.opt(field);
            values.add(value == null ? "" : String.valueOf(value));
        }
        command.put("commandSignature", hmac(secrets.get(agentId), String.join("\n", values)));
    }

    private void control(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/api/ota/agents/enroll")) {
                String agentId = "agent-" + UUID.randomUUID();
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                secrets.put(agentId, Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
                JSONObject facts = new JSONObject(body);
                enrolled.put(agentId, facts);
                log(path + " agent=" + agentId + " model=" + facts.optString("model"));
                reply(exchange, 200, new JSONObject().put("enrollment", new JSONObject()
                        .put("agentId", agentId).put("agentSecret", secrets.get(agentId))));
                return;
            }
            String agentId = exchange.getRequestHeaders().getFirst("X-INFI-Agent-ID");
            if (!verified(exchange, path, body, agentId)) {
                log(path + " agent=" + agentId + " refused: signature does not verify");
                reply(exchange, 401, new JSONObject().put("error", "SIGNATURE_INVALID"));
                return;
            }
            JSONObject request = new JSONObject(body);
            List<JSONObject> queued = commands.computeIfAbsent(agentId, a -> new CopyOnWriteArrayList<>());
            switch (path) {
                case "/api/ota/agents/heartbeat":
                    heartbeats.put(agentId, request);
                    log(path + " agent=" + agentId);
                    reply(exchange, 200, new JSONObject().put("ok", true));
                    break;
                case "/api/ota/agents/poll":
                    log(path + " agent=" + agentId + " commands=" + queued.size());
                    reply(exchange, 200, new JSONObject().put("commands", new JSONArray(queued)));
                    break;
                case "/api/ota/agents/report":
                    String state = request.getString("state");
                    reports.add(request.put("agentId", agentId));
                    log(path + " agent=" + agentId + " job=" + request.getString("jobId") + " state="
                            + state + " progress=" + request.optInt("progress")
                            + " code=" + request.optString("safeErrorCode"));
                    if (state.matches(JOB_ENDS)) {
                        queued.removeIf(c -> c.optString("jobId").equals(request.optString("jobId")));
                    }
                    reply(exchange, 200, new JSONObject().put("job", new JSONObject()
                            .put("jobId", request.getString("jobId")).put("state", state)));
                    break;
                default:
                    reply(exchange, 404, new JSONObject().put("error", "NOT_FOUND"));
            }
        } catch (Exception e) {
            log("control failed: " + e);
        }
    }

    private boolean verified(HttpExchange exchange, String path, String body, String agentId)
            throws Exception {
        String secret = agentId == null ? null : secrets.get(agentId);
        String signature = exchange.getRequestHeaders().getFirst("X-INFI-Signature");
        if (secret == null || signature == null) return false;
        String canonical = exchange.getRequestHeaders().getFirst("X-INFI-Timestamp") + "\n"
                + exchange.getRequestHeaders().getFirst("X-INFI-Nonce") + "\nPOST\n" + path + "\n"
                + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest
                        .getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)))
                + "\n" + exchange.getRequestHeaders().getFirst("X-INFI-Agent-Version-Code");
        return MessageDigest.isEqual(hmac(secret, canonical).getBytes(StandardCharsets.US_ASCII),
                signature.getBytes(StandardCharsets.US_ASCII));
    }

    /** GET /download?id=…: the file named by id in the host folder; "Range: bytes=N-" gives 206. */
    private void firmware(HttpExchange exchange) {
        try (exchange) {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String id = query.replaceAll("^(?:.*&)?id=([^&]*).*$", "$1");
            File file = new File(hostDir, id);
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (id.contains("/") || !file.isFile()) {
                log("/download id=" + id + " not found");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(
                    range.substring(6, range.length() - 1)) : 0;
            log("/download id=" + id + " from=" + from + (range == null ? "" : " range=" + range));
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
            }
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, file.length() - from);
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(from);
                in.transferTo(out);
            }
        } catch (Exception e) {
            log("/download failed: " + e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 20];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[server] " + line);
    }
}
