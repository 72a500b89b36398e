/*
 * Wraps the SmdtManagerNew system service to install an update package and reboot. install takes
 * the A/B path when either build property reads "true", forwarding progress and completion to the
 * Callback. Otherwise it makes the single-call package update, and the callback is never invoked.
 */
package us.branomex.ota.agent;

import android.app.smdt.SmdtManagerNew;
import android.content.Context;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class SmdtOtaController {
    interface Callback {
        void onProgress(int status, int percent);
        void onComplete(int result);
    }

    private final SmdtManagerNew manager;

    /**
     * Fails fast when the service is absent, so callers never hold a controller without a manager.
     */
    SmdtOtaController(Context context) {
        manager = SmdtManagerNew.getInstance(context.getApplicationContext());
        if (manager == null) {
            throw new IllegalStateException("SMDT_SYSTEM_SERVICE_UNAVAILABLE");
        }
    }

    String apiVersion() {
        String value = manager.info_getApiVersion();
        return value == null ? "" : value;
    }

    boolean supportsAbUpdate() {
        return "true".equalsIgnoreCase(systemProperty("ro.build.ab_update"))
                || "true".equalsIgnoreCase(systemProperty("ro.virtual_ab.enabled"));
    }

    int install(String packagePath, Callback callback) {
        if (!supportsAbUpdate()) {
            return manager.sys_doUpdatePackage(0, packagePath);
        }
        return manager.sys_doUpdatePackageAB(packagePath, new SmdtManagerNew.UpdateCallback() {
            @Override public void onStatusUpdate(int status, float percent)
                    throws RemoteException {
                // Scales the reported fraction to whole percent and clamps it to 0–100, e.g. 0.456
                // gives 46 and 1.2 gives 100.
                callback.onProgress(status, Math.max(0, Math.min(100,
                        Math.round(percent * 100f))));
            }

            @Override public void onPayloadApplicationComplete(int errorCode)
                    throws RemoteException {
                callback.onComplete(errorCode);
            }
        });
    }

    int reboot() { return manager.sys_setReboot(); }

    /**
     * Runs getprop and takes its first output line. It waits up to 2 seconds and kills the process
     * if it has not exited. Any error or missing output returns an empty string, which
     * supportsAbUpdate treats as not "true".
     */
    private static String systemProperty(String key) {
        try {
            Process process = new ProcessBuilder("/system/bin/getprop", key)
                    .redirectErrorStream(true).start();
            String value;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(),
                            StandardCharsets.UTF_8))) {
                value = reader.readLine();
            }
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
