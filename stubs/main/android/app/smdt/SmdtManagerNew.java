/*
 * Stand-in for the SMDT vendor system service of K3/K4/K5 boards (a device, not to be had here).
 * It has only the members that SmdtOtaController calls. Installs and the reboot are logged; the
 * A/B install reports progress through the callback on another thread and then completes.
 */
package android.app.smdt;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class SmdtManagerNew {
    private static final String TAG = "SmdtManagerNew";

    /** The update engine's observer is the project's own binder type. */
    public abstract static class UpdateCallback extends IUpdateObserver.Stub {
        @Override public IBinder asBinder() { return this; }
    }

    public static SmdtManagerNew getInstance(Context context) { return new SmdtManagerNew(); }

    public String info_getApiVersion() { return "SMDT-V2.25"; }

    /** Recovery install: 0 when the package exists, -1 when it doesn't. */
    public int sys_doUpdatePackage(int mode, String packagePath) {
        boolean found = new File(packagePath).isFile();
        log("recovery install of " + packagePath + (found ? " accepted" : ": no such package"));
        return found ? 0 : -1;
    }

    /** A/B install: progress 0, 25, 50, 75, 100 %, then completion 0; a missing package completes with 1. */
    public int sys_doUpdatePackageAB(String packagePath, UpdateCallback callback) {
        new Thread(() -> {
            try {
                if (!new File(packagePath).isFile()) {
                    log("A/B install of " + packagePath + ": no such package");
                    callback.onPayloadApplicationComplete(1);
                    return;
                }
                log("A/B install of " + packagePath);
                for (int step = 0; step <= 4; step++) callback.onStatusUpdate(3, step / 4f);
                callback.onPayloadApplicationComplete(0);
            } catch (RemoteException e) {
                log("A/B observer failed: " + e);
            }
        }).start();
        return 0;
    }

    public int sys_setReboot() {
        log("reboot requested");
        return 0;
    }

    private static void log(String message) {
        Log.i(TAG, message);
        System.out.println("[smdt] " + message);
    }
}
