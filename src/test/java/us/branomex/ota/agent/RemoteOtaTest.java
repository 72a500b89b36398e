package us.branomex.ota.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Parcel;
import android.os.RemoteException;
import android.app.smdt.IUpdateObserver;
import android.app.smdt.SmdtManagerNew;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 4, 5 and 8: the remote OTA through RemoteOtaCoordinator.tick, as HeartbeatService runs it. */
public class RemoteOtaTest extends AgentTestBase {
    private static final long MIN_SIZE = 128L * 1024 * 1024;
    private final List<String> shown = new ArrayList<>();

    private File firmware(long size) throws Exception {
        File file = File.createTempFile("firmware", ".zip", app.getCacheDir());
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
            out.writeBytes("stand-in firmware");
        }
        return file;
    }

    /** The file that download() writes before the hash check, named as it names it. */
    private static File partial(String jobId) {
        return new File(Environment.getExternalStorageDirectory(),
                ".infi-remote-" + jobId.replaceAll("[^A-Za-z0-9]", "") + ".part");
    }

    private RemoteOtaCoordinator coordinator(SecureIdentityStore store) {
        return new RemoteOtaCoordinator(app, store, (text, progress) -> shown.add(progress + " " + text));
    }

    private List<String> states(String jobId) {
        List<String> states = new ArrayList<>();
        for (JSONObject report : server.reports) {
            if (jobId.equals(report.optString("jobId"))) {
                states.add(report.optString("state") + ":" + report.optInt("progress")
                        + (report.optString("safeErrorCode").isEmpty() ? "" : ":" + report.optString("safeErrorCode")));
            }
        }
        return states;
    }

    private String last(String jobId) {
        List<String> states = states(jobId);
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    @Test public void abUpdateRunsToReboot() throws Exception {
        SecureIdentityStore store = enroll();
        String jobId = server.otaCommand(store.agentId(), firmware(MIN_SIZE),
                "K4_RK3576E_V1.3_20250601120000").getString("jobId");
        coordinator(store).tick();
        await(() -> states(jobId).contains("REBOOTING:100") && states(jobId).contains("INSTALLING:75"));
        List<String> states = states(jobId);
        assertEquals("ACQUIRING:0", states.get(0));
        assertTrue(states.containsAll(List.of("TRANSFERRING:0", "TRANSFERRING:50", "TRANSFERRING:99",
                "VERIFIED:100", "INSTALLING:0", "INSTALLING:25", "INSTALLING:50")));
        assertEquals(MIN_SIZE, new File(Environment.getExternalStorageDirectory(), "update_smdt.zip").length());
        assertTrue(shown.contains("100 System OTA installation started"));
        await(() -> ShadowLog.getLogsForTag("SmdtManagerNew").stream()
                .anyMatch(log -> log.msg.equals("reboot requested")));
        assertEquals(jobId, app.getSharedPreferences("infi_remote_ota_pending", Context.MODE_PRIVATE)
                .getString("job_id", ""));
    }

    @Test public void recoveryUpdateResumesPartialDownload() throws Exception {
        device(K4.replace("ab_update=true", "ab_update=false"));
        SecureIdentityStore store = enroll();
        File file = firmware(MIN_SIZE);
        String jobId = server.otaCommand(store.agentId(), file, "K4_V1.3_20250601120000").getString("jobId");
        try (RandomAccessFile out = new RandomAccessFile(partial(jobId), "rw")) {
            out.writeBytes("stand-in firmware");
            out.setLength(3 * 1024 * 1024);
        }
        coordinator(store).tick();
        assertTrue(server.log.stream().anyMatch(line -> line.endsWith("range=bytes=3145728-")));
        assertEquals("REBOOTING:100", last(jobId));
        assertTrue(states(jobId).contains("VERIFIED:100"));
        assertTrue(shown.contains("100 Recovery OTA accepted; rebooting"));
        assertTrue(ShadowLog.getLogsForTag("SmdtManagerNew").stream()
                .anyMatch(log -> log.msg.startsWith("recovery install of")));
    }

    @Test public void sha256MismatchFailsAfterDownload() throws Exception {
        SecureIdentityStore store = enroll();
        JSONObject command = server.otaCommand(store.agentId(), firmware(MIN_SIZE), "K4_V1.3_20250601120000");
        command.put("firmwareSha256", "ab".repeat(32));
        server.sign(store.agentId(), command);
        coordinator(store).tick();
        assertEquals("FAILED:0:FIRMWARE_SHA256_MISMATCH", last(command.getString("jobId")));
        assertFalse(partial(command.getString("jobId")).exists());
        assertEquals("", app.getSharedPreferences("infi_remote_ota_pending", Context.MODE_PRIVATE)
                .getString("job_id", ""));
    }

    @Test public void commandsAreValidatedBeforeAnyDownload() throws Exception {
        SecureIdentityStore store = enroll();
        RemoteOtaCoordinator coordinator = coordinator(store);
        File small = firmware(1024);
        String[][] cases = {
                {"commandSignature", "forged", "COMMAND_SIGNATURE_INVALID"},
                {"authorizedBy", " ", "STAFF_AUTHORIZATION_MISSING"},
                {"authorizationExpiresAt", Instant.now().minusSeconds(1).toString(), "STAFF_AUTHORIZATION_EXPIRED"},
                {"operationType", "FACTORY_RESET", "UNSUPPORTED_OPERATION"},
                {"firmwareSha256", "xyz", "FIRMWARE_HASH_INVALID"},
                {"firmwareSizeBytes", String.valueOf(8L * 1024 * 1024 * 1024 + 1), "FIRMWARE_SIZE_INVALID"},
                {"firmwareUrl", "https://files.example/download?id=1", "FIRMWARE_SOURCE_BLOCKED"},
                {"firmwareUrl", "http://drive.usercontent.google.com/download?id=1", "FIRMWARE_SOURCE_BLOCKED"},
                {"expectedVersion", "K4_RK3576E_V1.2_20250301120000", "ALREADY_CURRENT"},
                {"expectedVersion", "K4_RK3576E_V1.1_20241201120000", "DOWNGRADE_BLOCKED"},
        };
        for (String[] rule : cases) {
            JSONObject command = server.otaCommand(store.agentId(), small, "K4_V1.3_20250601120000");
            command.put("firmwareSizeBytes", MIN_SIZE);
            command.put(rule[0], rule[1]);
            if (!rule[0].equals("commandSignature")) server.sign(store.agentId(), command);
            coordinator.tick();
            String expected = rule[2].equals("ALREADY_CURRENT") ? "SUCCEEDED:100:ALREADY_CURRENT"
                    : "FAILED:0:" + rule[2];
            assertEquals(rule[0], expected, last(command.getString("jobId")));
        }
        // The floor of the size range: the real 1 KiB file.
        JSONObject command = server.otaCommand(store.agentId(), small, "K4_V1.3_20250601120000");
        coordinator.tick();
        assertEquals("FAILED:0:FIRMWARE_SIZE_INVALID", last(command.getString("jobId")));
    }

    @Test public void afterRebootTheVersionIsChecked() throws Exception {
        SecureIdentityStore store = enroll();
        RemoteOtaCoordinator coordinator = coordinator(store);
        SharedPreferences pending = app.getSharedPreferences("infi_remote_ota_pending", Context.MODE_PRIVATE);
        // The clock is below the snapshot: the device rebooted.
        pending.edit().putString("job_id", "job-matches").putString("expected_version", "V1.2_20250301120000")
                .putLong("before_elapsed", Long.MAX_VALUE - 1).putLong("before_wall", System.currentTimeMillis()).commit();
        coordinator.tick();
        assertEquals(List.of("VERIFYING_VERSION:100", "SUCCEEDED:100"), states("job-matches"));
        assertEquals("", pending.getString("job_id", ""));

        pending.edit().putString("job_id", "job-other").putString("expected_version", "V2.0_20260101120000")
                .putLong("before_elapsed", Long.MAX_VALUE - 1).commit();
        coordinator.tick();
        assertEquals("FAILED:100:EXPECTED_VERSION_NOT_DETECTED", last("job-other"));

        // No reboot yet: polls stay blocked until two hours have passed.
        String poll = "/poll agent=" + store.agentId();
        int polls = (int) server.log.stream().filter(line -> line.contains(poll)).count();
        pending.edit().putString("job_id", "job-waiting").putLong("before_elapsed", 0)
                .putLong("before_wall", System.currentTimeMillis()).commit();
        coordinator.tick();
        assertEquals(polls, server.log.stream().filter(line -> line.contains(poll)).count());
        assertEquals("job-waiting", pending.getString("job_id", ""));
        pending.edit().putLong("before_wall", System.currentTimeMillis() - 2L * 60 * 60 * 1000 - 1).commit();
        coordinator.tick();
        assertEquals("FAILED:100:REBOOT_NOT_OBSERVED", last("job-waiting"));
        assertEquals(polls + 1, server.log.stream().filter(line -> line.contains(poll)).count());
    }

    @Test public void updateObserverCallsCrossAParcel() throws Exception {
        List<String> calls = new ArrayList<>();
        IUpdateObserver.Stub engineSide = new SmdtManagerNew.UpdateCallback() {
            @Override public void onStatusUpdate(int code, float percentage) { calls.add(code + "@" + percentage); }
            @Override public void onPayloadApplicationComplete(int code) { calls.add("done " + code); }
        };
        // A binder with no local interface makes asInterface hand out the Proxy.
        android.os.Binder remote = new android.os.Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return engineSide.onTransact(code, data, reply, flags);
            }
        };
        IUpdateObserver proxy = IUpdateObserver.Stub.asInterface(remote);
        assertTrue(proxy != engineSide && proxy.asBinder() == remote);
        proxy.onStatusUpdate(3, 0.456f);
        proxy.onPayloadApplicationComplete(7);
        assertEquals(List.of("3@0.456", "done 7"), calls);
        assertTrue(IUpdateObserver.Stub.asInterface(engineSide) == engineSide);
    }
}
