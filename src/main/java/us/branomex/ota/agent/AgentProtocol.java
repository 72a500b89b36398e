/*
 * Implements the device side of a JSON-over-HTTPS exchange with an OTA server: enrolling,
 * heartbeats, polling for commands, reporting job state and checking command signatures.
 * Enrollment sends hardware facts with no authentication headers. Every later request goes through
 * signedPost, which signs a canonical request string with the agent secret from
 * SecureIdentityStore. All requests end in post, which throws on any non-2xx status and parses the
 * body as a JSON object. The hardware facts combine a stored installation id, memory and storage
 * totals, build fields and a device serial that is read through getprop and checked against a
 * strict format.
 */
package us.branomex.ota.agent;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgentProtocol {
    static final int AGENT_VERSION_CODE = BuildConfig.VERSION_CODE;
    /** Base URL of the OTA control server. */
    private static final String ORIGIN = "https://ota-server.example";

    static JSONObject enroll(Context context, String productModel) throws Exception {
        // Passes null headers, so this is the only request not signed with the agent secret.
        return post("/api/ota/agents/enroll", hardwareFacts(context, productModel).toString(), null);
    }

    /**
     * Derives the product model from the physical serial prefix, falling back
     * to the model names reported by the build.
     */
    static String detectProductModel() {
        // Tries the serial properties in order and takes the first one that passes. The empty
        // model makes isPhysicalDeviceSerial skip its prefix test, so any K3, K4 or K5 serial
        // qualifies, and its first two characters become the model; for example, K4ABSY123 gives
        // K4.
        for (String property : new String[] {
                "ro.serialno", "ro.boot.serialno", "sys.serialnumber", "ro.vendor.serialno"
        }) {
            String serial = sanitizeDeviceSerial(readSystemProperty(property));
            if (isPhysicalDeviceSerial(serial, "")) {
                return serial.substring(0, 2);
            }
        }
        // Runs only when no serial qualifies: checks Build.MODEL, then Build.PRODUCT, then the
        // model property, each upper-cased and matched by prefix. An empty return means none of
        // them matched.
        for (String raw : new String[] {
                Build.MODEL, Build.PRODUCT, readSystemProperty("ro.product.model")
        }) {
            String model = (raw == null ? "" : raw).trim().toUpperCase(Locale.ROOT);
            if (model.startsWith("K3")) return "K3";
            if (model.startsWith("K4")) return "K4";
            if (model.startsWith("K5")) return "K5";
        }
        return "";
    }

    static JSONObject heartbeat(Context context, SecureIdentityStore store) throws Exception {
        return signedPost("/api/ota/agents/heartbeat", hardwareFacts(context, store.productModel()), store);
    }

    static JSONArray poll(Context context, SecureIdentityStore store) throws Exception {
        JSONObject response = signedPost("/api/ota/agents/poll", new JSONObject()
                .put("hardware", hardwareFacts(context, store.productModel())), store);
        // Returns null rather than an empty array when the response has no commands array.
        return response.optJSONArray("commands");
    }

    static JSONObject report(
            SecureIdentityStore store, String jobId, String state, int progress, String version,
            String safeErrorCode) throws Exception {
        // A null version or error code is sent as an empty string.
        JSONObject response = signedPost("/api/ota/agents/report", new JSONObject()
                .put("jobId", jobId).put("state", state).put("progress", progress)
                .put("reportedVersion", version == null ? "" : version)
                .put("safeErrorCode", safeErrorCode == null ? "" : safeErrorCode), store);
        JSONObject job = response.optJSONObject("job");
        // The server must echo the requested state in its job object; a missing job or any other
        // state throws, so a transition counts only once the server has applied it.
        if (!state.equals(job != null ? job.optString("state", "") : "")) {
            throw new SecurityException("SERVER_DID_NOT_AUTHORIZE_STATE_" + state);
        }
        return response;
    }

    static boolean verifyCommand(SecureIdentityStore store, JSONObject command) throws Exception {
        String canonical = commandCanonical(command);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(store.agentSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Recomputes the HMAC-SHA256 of the command's canonical string with the agent secret,
        // encoded as base64url without padding to match the signature field.
        String expected = base64Url(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] actual = command.optString("commandSignature", "").getBytes(StandardCharsets.US_ASCII);
        // Compares the two byte arrays with MessageDigest.isEqual. A missing signature becomes an
        // empty array and fails.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), actual);
    }

    private static JSONObject signedPost(
            String path, JSONObject body, SecureIdentityStore store) throws Exception {
        String json = body.toString();
        // An ISO-8601 UTC instant in the form Instant.toString produces.
        String timestamp = Instant.now().toString();
        // A new random nonce for each request, base64url-encoded from the UUID text.
        String nonce = base64Url(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        String bodyHash = base64Url(MessageDigest.getInstance("SHA-256").digest(
                json.getBytes(StandardCharsets.UTF_8)));
        // Six newline-separated parts: timestamp, nonce, method, path, body hash and version code.
        // The hash is over json, so the exact string that is sent must be the one that was hashed.
        String canonical = timestamp + "\n" + nonce + "\nPOST\n" + path + "\n" + bodyHash + "\n" + AGENT_VERSION_CODE;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(store.agentSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature covers the canonical string, not these headers; the version name is sent
        // but is not part of what is signed.
        JSONObject headers = new JSONObject()
                .put("X-INFI-Agent-ID", store.agentId())
                .put("X-INFI-Timestamp", timestamp)
                .put("X-INFI-Nonce", nonce)
                .put("X-INFI-Agent-Version-Code", String.valueOf(AGENT_VERSION_CODE))
                .put("X-INFI-Agent-Version-Name", BuildConfig.VERSION_NAME)
                .put("X-INFI-Signature", base64Url(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))));
        // Sends json, the same string that was hashed, rather than serializing body a second time.
        return post(path, json, headers);
    }

    private static String commandCanonical(JSONObject c) {
        // Joins these twelve fields in fixed order with newlines. An absent field adds an empty
        // value, so the string always has eleven separators. Numbers are rendered with
        // String.valueOf.
        String[] fields = new String[] {
                "jobId", "batchId", "commandNonce", "operationType", "firmwareId", "firmwareSha256",
                "expectedVersion", "firmwareUrl", "firmwareSizeBytes", "authorizedBy",
                "authorizedAt", "authorizationExpiresAt"
        };
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) value.append('\n');
            Object field = c.opt(fields[i]);
            value.append(field == null ? "" : String.valueOf(field));
        }
        return value.toString();
    }

    static JSONObject hardwareFacts(Context context, String productModel) throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());
        SharedPreferences prefs = context.getSharedPreferences("infi_agent_install", Context.MODE_PRIVATE);
        String installationId = prefs.getString("installation_id", "");
        // The installation id is created on the first call and stored, so serialNumber stays the
        // same on later calls while the preference remains.
        if (installationId.isEmpty()) {
            installationId = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", installationId).apply();
        }
        // Empty when no property holds a serial that matches the format and starts with the given
        // model.
        String deviceSerialNumber = readDeviceSerialNumber(productModel);
        // RAM and storage are rounded to whole GiB with a floor of 1. For example, 3,865,470,566
        // bytes is 3.6 GiB and reports 4, while anything under 0.5 GiB rounds to 0 and is raised
        // to 1. physicalDeviceSnAuthority is true only when a serial was found.
        return new JSONObject()
                .put("serialNumber", "ANDROID-" + installationId)
                .put("deviceSerialNumber", deviceSerialNumber)
                .put("model", productModel)
                .put("board", "RK3576E")
                .put("boardRevision", Build.BOARD + "/" + Build.HARDWARE)
                .put("androidVersion", Build.VERSION.RELEASE)
                .put("ramGb", Math.max(1L, Math.round(memory.totalMem / 1024d / 1024d / 1024d)))
                .put("storageGb", Math.max(1L, Math.round(storage.getTotalBytes() / 1024d / 1024d / 1024d)))
                .put("firmwareVersion", Build.DISPLAY)
                .put("buildFingerprint", Build.FINGERPRINT)
                .put("networkType", "wifi")
                .put("agentVersionCode", AGENT_VERSION_CODE)
                .put("agentVersionName", BuildConfig.VERSION_NAME)
                .put("capabilities", new JSONObject()
                        .put("heartbeatOnly", false)
                        .put("remoteOta", true)
                        .put("remoteOtaPolling", true)
                        .put("systemOtaApi", "SMDT-V2.25")
                        .put("abOta", isAbDevice())
                        .put("recoveryOta", true)
                        .put("localOtaHandoff", false)
                        .put("serverAuthorizationRequired", true)
                        .put("registrationApprovalRequired", true)
                        .put("deviceConfirmationRequired", false)
                        .put("physicalInstall", true)
                        .put("physicalDeviceSnAuthority", !deviceSerialNumber.isEmpty()));
    }

    /** Reports whether the device uses A/B or virtual A/B updates. */
    private static boolean isAbDevice() {
        // Either property equal to true, ignoring case, counts; a failed getprop yields an empty
        // string and so false.
        return "true".equalsIgnoreCase(readSystemProperty("ro.build.ab_update"))
                || "true".equalsIgnoreCase(readSystemProperty("ro.virtual_ab.enabled"));
    }

    private static String readDeviceSerialNumber(String productModel) {
        // Uses the same property order as detectProductModel, but here the serial must also start
        // with the model.
        for (String property : new String[] {
                "ro.serialno", "ro.boot.serialno", "sys.serialnumber", "ro.vendor.serialno"
        }) {
            String serial = sanitizeDeviceSerial(readSystemProperty(property));
            if (isPhysicalDeviceSerial(serial, productModel)) {
                return serial;
            }
        }
        return "";
    }

    private static boolean isPhysicalDeviceSerial(String value, String productModel) {
        String prefix = (productModel == null ? "" : productModel).toUpperCase(Locale.ROOT);
        // An empty model skips this check; otherwise model K4, for example, rejects K3ABJW001
        // before the pattern is tried.
        if (!prefix.isEmpty() && !value.startsWith(prefix)) return false;
        // Accept only complete serials: a K3/K4/K5 prefix, one of the JW/SY/XP
        // tokens and a trailing three-digit sequence.
        return value.matches("^(K3|K4|K5)[A-Z0-9]*?(JW|SY|XP)[A-Z0-9]*[0-9]{3}$");
    }

    private static String readSystemProperty(String key) {
        Process process = null;
        try {
            // Stderr is merged into the same stream, so any error text is read like a value and is
            // left to the callers' filtering.
            process = new ProcessBuilder("/system/bin/getprop", key).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is used. After it is read, the process gets up to two
                // seconds to exit and is killed if it has not.
                String value = reader.readLine();
                if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
                return value == null ? "" : value;
            }
        } catch (Exception ignored) {
            // Any failure, including an interrupted wait, stops the process and yields an empty
            // string.
            if (process != null) process.destroy();
            return "";
        }
    }

    private static String sanitizeDeviceSerial(String raw) {
        String value = (raw == null ? "" : raw).trim();
        // Rejects empty, placeholder and ANDROID- values, and anything that is not 3 to 128
        // characters starting with a letter or digit. Accepted values are upper-cased so the
        // uppercase-only pattern in isPhysicalDeviceSerial can match them.
        if (value.isEmpty()
                || value.equalsIgnoreCase("unknown")
                || value.equalsIgnoreCase("null")
                || value.equals("0123456789ABCDEF")
                || value.regionMatches(true, 0, "ANDROID-", 0, "ANDROID-".length())
                || !value.matches("[A-Za-z0-9][A-Za-z0-9._:/-]{2,127}")) return "";
        return value.toUpperCase(Locale.ROOT);
    }

    private static String base64Url(byte[] bytes) {
        // Used for signatures, the nonce and the body hash, so the values carry no padding or line
        // breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static JSONObject post(
            String path, String body, JSONObject headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Copies each header as is; enroll passes null, so only Content-Type is sent.
            if (headers != null) {
                Iterator<String> names = headers.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    connection.setRequestProperty(name, headers.getString(name));
                }
            }
            // Closing the stream completes the body before getResponseCode waits for the status.
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null; in that case only
            // the status is reported.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IllegalStateException("Server returned " + status);
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) response.append(line);
            }
            // The body has already been read at this point, so a rejected request's response text
            // is consumed but discarded.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Server rejected request (" + status + ")");
            }
            // The response must be a JSON object; an array or an empty body makes the constructor
            // throw.
            return new JSONObject(response.toString());
        } finally {
            connection.disconnect();
        }
    }
}
