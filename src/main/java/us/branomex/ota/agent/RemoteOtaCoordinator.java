/*
 * Runs one remote firmware update job at a time. Each tick first settles any job left pending from
 * an earlier install, then polls for commands and handles the first one. A command is validated
 * and compared against the installed build. It is then downloaded into a resumable partial file,
 * checked for size and SHA-256, moved to a fixed package path and handed to SmdtOtaController.
 * Before installing, the job id, expected version and both clock readings are stored in the
 * pending preferences, so a later tick can detect the reboot and judge the result from
 * Build.DISPLAY.
 */
package us.branomex.ota.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteOtaCoordinator {
    /**
     * Wall-clock limit on waiting for a reboot after an install starts: 2 × 60 × 60 × 1000 ms is
     * two hours, after which the job is reported FAILED.
     */
    private static final long PENDING_REBOOT_TIMEOUT_MS = 2L * 60L * 60L * 1000L;
    /**
     * Inclusive bounds on the declared firmware size, 128 MiB to 8 GiB, enforced in validate
     * before any download starts.
     */
    private static final long MIN_FIRMWARE_BYTES = 128L * 1024L * 1024L;
    private static final long MAX_FIRMWARE_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * Local status text is refreshed when the percent changes, or at least this often when it does
     * not.
     */
    private static final long UI_PROGRESS_MIN_INTERVAL_MS = 1_000L;
    /**
     * The server gets a TRANSFERRING report on every rise of at least one percent point, or after
     * this many milliseconds without one.
     */
    private static final long SERVER_PROGRESS_MAX_INTERVAL_MS = 10_000L;
    private static final int SERVER_PROGRESS_PERCENT_STEP = 1;

    private final Context context;
    private final SecureIdentityStore identity;
    private final StatusSink status;
    /**
     * Holds the in-flight job across restarts; an empty job_id means no job is pending.
     */
    private final SharedPreferences pending;
    /**
     * Set for the length of one tick so overlapping calls return at once instead of running two
     * jobs.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    interface StatusSink {
        void update(String message, int progress);
    }

    RemoteOtaCoordinator(Context context, SecureIdentityStore identity, StatusSink status) {
        this.context = context.getApplicationContext();
        this.identity = identity;
        this.status = status;
        pending = context.getSharedPreferences("infi_remote_ota_pending", Context.MODE_PRIVATE);
    }

    void tick() {
        // Only the first command of a poll is processed. While a job still waits for its reboot,
        // reconcilePending returns true and no poll happens.
        if (!busy.compareAndSet(false, true)) return;
        try {
            if (reconcilePending()) return;
            JSONArray commands = AgentProtocol.poll(context, identity);
            if (commands != null && commands.length() > 0) {
                process(commands.getJSONObject(0));
            }
        } catch (Exception ignored) {
            // Errors are swallowed so the next tick can try again.
        } finally {
            // Reset in finally so a thrown exception cannot leave the coordinator locked.
            busy.set(false);
        }
    }

    /**
     * Returns true only while a job is still waiting for its reboot, which holds back new work. It
     * returns false when no job is stored or when it has just settled one and cleared the
     * preferences.
     */
    private boolean reconcilePending() throws Exception {
        String jobId = pending.getString("job_id", "");
        if (jobId.isEmpty()) return false;
        String expected = pending.getString("expected_version", "");
        long beforeElapsed = pending.getLong("before_elapsed", Long.MAX_VALUE);
        long beforeWall = pending.getLong("before_wall", 0L);
        // elapsedRealtime restarts near zero at boot, so a current value below the stored one
        // means the device rebooted, e.g. 40,000 < 5,000,000. A missing before_elapsed defaults to
        // Long.MAX_VALUE and therefore counts as rebooted.
        boolean rebootObserved = SystemClock.elapsedRealtime() < beforeElapsed;
        String after = Build.DISPLAY;
        if (rebootObserved) {
            AgentProtocol.report(identity, jobId, "VERIFYING_VERSION", 100, after, "");
            if (versionMatches(after, expected)) {
                AgentProtocol.report(identity, jobId, "SUCCEEDED", 100, after, "");
                pending.edit().clear().apply();
                status.update("Remote OTA completed and version verified", 100);
                return false;
            }
            AgentProtocol.report(identity, jobId, "FAILED", 100, after, "EXPECTED_VERSION_NOT_DETECTED");
            pending.edit().clear().apply();
            status.update("OTA rebooted, but the expected version was not detected", -1);
            return false;
        }
        // A missing before_wall of 0 disables the timeout, so the job waits until a reboot is
        // seen.
        if (beforeWall > 0 && System.currentTimeMillis() - beforeWall > PENDING_REBOOT_TIMEOUT_MS) {
            AgentProtocol.report(identity, jobId, "FAILED", 100, after, "REBOOT_NOT_OBSERVED");
            pending.edit().clear().apply();
            status.update("OTA installer did not reboot within the allowed time", -1);
            return false;
        }
        return true;
    }

    private void process(JSONObject command) throws Exception {
        String jobId = command.getString("jobId");
        try {
            validate(command);
            status.update("Approved update received", 0);
            String expected = command.optString("expectedVersion", "");
            // The already-installed check comes before the downgrade check, so a matching build
            // reports SUCCEEDED with ALREADY_CURRENT rather than being blocked.
            if (versionMatches(Build.DISPLAY, expected)) {
                AgentProtocol.report(identity, jobId, "SUCCEEDED", 100, Build.DISPLAY, "ALREADY_CURRENT");
                status.update("Selected firmware is already installed", 100);
                return;
            }
            if (isDowngrade(Build.DISPLAY, expected)) {
                AgentProtocol.report(identity, jobId, "FAILED", 0, Build.DISPLAY, "DOWNGRADE_BLOCKED");
                status.update("Selected firmware is older than the installed build", -1);
                return;
            }
            AgentProtocol.report(identity, jobId, "ACQUIRING", 0, Build.DISPLAY, "");
            File artifact = download(command, jobId);
            AgentProtocol.report(identity, jobId, "VERIFIED", 100, Build.DISPLAY, "");
            // Written after the download is verified and before install is called, so a reboot
            // caused by the installer is settled by reconcilePending on a later tick.
            pending.edit().putString("job_id", jobId).putString("expected_version", expected)
                    .putLong("before_elapsed", SystemClock.elapsedRealtime())
                    .putLong("before_wall", System.currentTimeMillis()).apply();
            AgentProtocol.report(identity, jobId, "INSTALLING", 100, Build.DISPLAY, "");
            SmdtOtaController installer = new SmdtOtaController(context);
            // Decides both how progress arrives (through the callback on the A/B path) and where
            // REBOOTING is reported.
            boolean engineInstall = installer.supportsAbUpdate();
            int result = installer.install(artifact.getAbsolutePath(), new SmdtOtaController.Callback() {
                private int lastReported = -10;
                @Override public void onProgress(int smdtStatus, int percent) {
                    // lastReported starts at -10 so the first callback at 0 passes. After that,
                    // reports go out every 5 points, e.g. 0, 5, 10, and always at 100. Each report
                    // runs on its own thread so the callback returns without waiting for it.
                    if (percent >= lastReported + 5 || percent >= 100) {
                        lastReported = percent;
                        new Thread(() ->
                                safeReport(jobId, "INSTALLING", percent, "")).start();
                    }
                }
                @Override public void onComplete(int smdtResult) {
                    // A non-zero result clears pending, so later ticks do not wait for a reboot
                    // and can take new commands.
                    if (smdtResult != 0) {
                        pending.edit().clear().apply();
                        safeReport(jobId, "FAILED", 100,
                                "SMDT_AB_ERROR_" + smdtResult);
                        status.update("System OTA installer reported an error", -1);
                        return;
                    }
                    safeReport(jobId, "REBOOTING", 100, "");
                    installer.reboot();
                }
            });
            if (result != 0) {
                pending.edit().clear().apply();
                throw new IllegalStateException("SMDT_API_RETURN_" + result);
            }
            // On the non-A/B path no callback is registered, so REBOOTING is reported here. On the
            // A/B path it comes from onComplete.
            if (!engineInstall) AgentProtocol.report(identity, jobId, "REBOOTING", 100, Build.DISPLAY, "");
            status.update(engineInstall
                    ? "System OTA installation started"
                    : "Recovery OTA accepted; rebooting", 100);
        } catch (Exception e) {
            // Any failure clears pending, reports FAILED with a code built by safeCode, and
            // rethrows to tick, which swallows it.
            pending.edit().clear().apply();
            safeReport(jobId, "FAILED", 0, safeCode(e));
            throw e;
        }
    }

    /**
     * The signature is checked first. An unparsable expiry or URL throws its own exception, whose
     * message becomes the FAILED code.
     */
    private void validate(JSONObject command) throws Exception {
        if (!AgentProtocol.verifyCommand(identity, command)) {
            throw new SecurityException("COMMAND_SIGNATURE_INVALID");
        }
        if (command.optString("authorizedBy", "").trim().isEmpty()) {
            throw new SecurityException("STAFF_AUTHORIZATION_MISSING");
        }
        String expires = command.optString("authorizationExpiresAt", "");
        // Expiry must be strictly after now, so a timestamp equal to the current instant counts as
        // expired.
        if (expires.isEmpty() || !Instant.parse(expires).isAfter(Instant.now())) {
            throw new SecurityException("STAFF_AUTHORIZATION_EXPIRED");
        }
        if (!"OTA".equals(command.optString("operationType"))) {
            throw new IllegalArgumentException("UNSUPPORTED_OPERATION");
        }
        // Lower-cased so upper-case hex is accepted; the digest is compared ignoring case later.
        String firmwareSha = command.optString("firmwareSha256", "").toLowerCase(Locale.ROOT);
        long firmwareSize = command.optLong("firmwareSizeBytes", 0L);
        URL parsedUrl = new URL(command.getString("firmwareUrl"));
        if (!firmwareSha.matches("[0-9a-f]{64}")) {
            throw new SecurityException("FIRMWARE_HASH_INVALID");
        }
        if (firmwareSize < MIN_FIRMWARE_BYTES
                || firmwareSize > MAX_FIRMWARE_BYTES) {
            throw new SecurityException("FIRMWARE_SIZE_INVALID");
        }
        // Only https to one exact host passes; the host is compared ignoring case.
        if (!"https".equals(parsedUrl.getProtocol())
                || !"drive.usercontent.google.com".equalsIgnoreCase(parsedUrl.getHost())) {
            throw new SecurityException("FIRMWARE_SOURCE_BLOCKED");
        }
    }

    private File download(JSONObject command, String jobId) throws Exception {
        long expectedSize = command.getLong("firmwareSizeBytes");
        final long reserve = 256L * 1024L * 1024L;
        File storageRoot = Environment.getExternalStorageDirectory();
        // Requires room for the firmware plus a 256 MiB reserve, e.g. a 2 GiB image needs 2.25 GiB
        // allocatable.
        if (allocatableBytes(storageRoot) < expectedSize + reserve) {
            throw new IllegalStateException("INSUFFICIENT_STORAGE");
        }
        // The name is derived from the job id with non-alphanumerics removed, so a retry of the
        // same job finds and resumes the same file.
        File partial = new File(storageRoot, ".infi-remote-"
                + jobId.replaceAll("[^A-Za-z0-9]", "") + ".part");
        // A partial longer than the expected size cannot be a prefix of it, so the download
        // restarts at zero.
        long resumeFrom = partial.exists() && partial.length() <= expectedSize
                ? partial.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(
                command.getString("firmwareUrl")).openConnection();
        try {
            connection.setConnectTimeout(30_000);
            // The body is moved into place only after the complete SHA-256
            // check; a stalled transfer fails once the read timeout elapses.
            connection.setReadTimeout(60_000);
            connection.setInstanceFollowRedirects(true);
            if (resumeFrom > 0) connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            int httpStatus = connection.getResponseCode();
            if (httpStatus != HttpURLConnection.HTTP_OK
                    && httpStatus != HttpURLConnection.HTTP_PARTIAL) {
                throw new IllegalStateException("DOWNLOAD_HTTP_" + httpStatus);
            }
            // A 200 reply to a ranged request carries the whole body, so writing restarts at
            // offset zero and the file is truncated below.
            if (resumeFrom > 0 && httpStatus == HttpURLConnection.HTTP_OK) resumeFrom = 0;
            long transferStartedAt = SystemClock.elapsedRealtime();
            long lastStatusAt = 0, lastProgressAt = 0;
            int lastStatusPercent = -1, lastProgressPercent = -1;
            try (RandomAccessFile out = new RandomAccessFile(partial, "rw");
                 InputStream in = connection.getInputStream()) {
                if (resumeFrom == 0) out.setLength(0);
                out.seek(resumeFrom);
                byte[] buffer = new byte[1024 * 1024]; int read;
                long written = resumeFrom;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                    // Capped at 99 so 100 is reached only after the SHA-256 check, e.g. 300 MiB of
                    // 600 MiB gives 50.
                    int percent = (int) Math.min(99, written * 100 / expectedSize);
                    long now = SystemClock.elapsedRealtime();
                    long elapsed = Math.max(1, now - transferStartedAt);
                    long downloadedThisSession = written - resumeFrom;
                    // Counts only bytes from this session, so resumed bytes do not inflate the
                    // rate. For example, 52,428,800 bytes in 10,000 ms gives 5,242,880 B/s, shown
                    // as 5.0 MB/s.
                    long bytesPerSecond = Math.max(0, downloadedThisSession * 1000L / elapsed);
                    if (percent != lastStatusPercent || now - lastStatusAt >= UI_PROGRESS_MIN_INTERVAL_MS) {
                        status.update(downloadStatus(percent, written, expectedSize, bytesPerSecond), percent);
                        lastStatusPercent = percent;
                        lastStatusAt = now;
                    }
                    if (percent >= lastProgressPercent + SERVER_PROGRESS_PERCENT_STEP
                            || now - lastProgressAt >= SERVER_PROGRESS_MAX_INTERVAL_MS) {
                        safeReport(jobId, "TRANSFERRING", percent, "");
                        lastProgressPercent = percent;
                        lastProgressAt = now;
                    }
                }
            }
            connection.disconnect();
            // Size is checked before hashing so that a short or long file fails without a full
            // SHA-256 pass.
            // A file that fails either check is deleted, so a retry starts from zero.
            if (partial.length() != expectedSize) {
                partial.delete();
                throw new IllegalStateException("DOWNLOAD_SIZE_MISMATCH");
            }
            String actualSha = digest(partial);
            if (!actualSha.equalsIgnoreCase(command.getString("firmwareSha256"))) {
                partial.delete();
                throw new SecurityException("FIRMWARE_SHA256_MISMATCH");
            }
            // A fixed target name; an earlier package there is replaced, and the move stays within
            // the same directory.
            File target = new File(storageRoot, "update_smdt.zip");
            Files.move(partial.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (SocketTimeoutException e) {
            connection.disconnect();
            throw new IllegalStateException("DOWNLOAD_STALLED_60_SECONDS", e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the current Build.DISPLAY with every report and drops any error, so progress reporting
     * never aborts a download or install.
     */
    private void safeReport(String jobId, String operationStatus, int percent, String reason) {
        try {
            AgentProtocol.report(identity, jobId, operationStatus, percent, Build.DISPLAY, reason);
        } catch (Exception ignored) {
            // Reporting failures must not interrupt the caller.
        }
    }

    /**
     * Produces text such as "Downloading approved OTA · 50% · 300.0 MB / 600.0 MB · 5.0 MB/s".
     */
    private static String downloadStatus(int percent, long done, long total, long bytesPerSecond) {
        return String.format(Locale.US, "Downloading approved OTA · %d%% · %s / %s · %s/s",
                percent, readableBytes(done), readableBytes(total), readableBytes(bytesPerSecond));
    }

    /**
     * Uses binary units with fixed US formatting, e.g. 1,610,612,736 bytes gives "1.50 GB" and
     * 1,500 gives "1.5 KB".
     */
    private static String readableBytes(long bytes) {
        if (bytes >= 1_073_741_824L) {
            return String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824d);
        }
        if (bytes >= 1_048_576L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1_048_576d);
        }
        if (bytes >= 1_024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1_024d);
        }
        return bytes + " B";
    }

    /**
     * Falls back to plain usable space if StorageManager throws for any reason.
     */
    private long allocatableBytes(File storageRoot) {
        try {
            StorageManager storageManager =
                    context.getSystemService(StorageManager.class);
            return storageManager.getAllocatableBytes(
                    storageManager.getUuidForPath(storageRoot));
        } catch (Exception ignored) {
            return storageRoot.getUsableSpace();
        }
    }

    /**
     * Two ways to match. The alphanumeric lower-case form of expected, at least 8 characters,
     * appears inside the installed form. Or the digits of expected, at least 12 of them, appear
     * inside the digits of installed. For example, "V1.2.3-build" becomes "v123build" and matches
     * any build containing it. Shorter expected values never match, so they always proceed to
     * install.
     */
    private static boolean versionMatches(String installed, String expected) {
        String installedToken = String.valueOf(installed)
                .replaceAll("[^A-Za-z0-9]", "")
                .toLowerCase(Locale.ROOT);
        String expectedToken = String.valueOf(expected)
                .replaceAll("[^A-Za-z0-9]", "")
                .toLowerCase(Locale.ROOT);
        if (expectedToken.length() >= 8 && installedToken.contains(expectedToken)) return true;
        String expectedBuildMarker = String.valueOf(expected).replaceAll("[^0-9]", "");
        return expectedBuildMarker.length() >= 12
                && String.valueOf(installed).replaceAll("[^0-9]", "")
                        .contains(expectedBuildMarker);
    }

    /**
     * A downgrade is declared only when both strings hold a marker. Markers all have 14 digits, so
     * string order equals numeric order.
     */
    private static boolean isDowngrade(String installed, String expected) {
        String installedBuild = latestBuildMarker(installed);
        String expectedBuild = latestBuildMarker(expected);
        return !installedBuild.isEmpty() && !expectedBuild.isEmpty()
                && installedBuild.compareTo(expectedBuild) > 0;
    }

    /**
     * Returns the greatest 14-digit run starting with "20", or an empty string when there is none.
     * Matches are found left to right without overlap.
     */
    private static String latestBuildMarker(String value) {
        Matcher matcher = Pattern
                .compile("20[0-9]{12}").matcher(String.valueOf(value));
        String latest = "";
        while (matcher.find()) {
            if (matcher.group().compareTo(latest) > 0) latest = matcher.group();
        }
        return latest;
    }

    /**
     * Streams the file in 1 MiB chunks and returns 64 lower-case hex characters.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) {
            out.append(String.format(Locale.US, "%02x", item));
        }
        return out.toString();
    }

    /**
     * Upper-cases the message, replaces each run of other characters with one underscore and keeps
     * at most 80 characters. A null message gives "NULL", and "SMDT_API_RETURN_-3" gives
     * "SMDT_API_RETURN__3".
     */
    private static String safeCode(Exception e) {
        String value = String.valueOf(e.getMessage()).toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9_]+", "_");
        return value.isEmpty() ? "OTA_FAILED_SAFELY" : value.substring(0, Math.min(80, value.length()));
    }
}
