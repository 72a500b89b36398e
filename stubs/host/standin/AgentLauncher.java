/*
 * Stand-in for the Android host (a device, not to be had here): under Robolectric it starts the
 * stand-in server, sets the build's display id and model from the device properties file, launches
 * MainActivity, starts the service that it asked for, lets the service's loops run while real time
 * passes, and prints what the app shows and what the server receives. Run by stubs/run.
 *   -Dlaunch.seconds=N          time limit (default 120)
 *   -Dlaunch.firmware=FILE -Dlaunch.version=V   queue an OTA job once the agent has enrolled
 *   -Dlaunch.select=k4|k5|…     start FirmwareDownloadService with that firmware extra
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import us.branomex.ota.agent.FirmwareDownloadService;
import us.branomex.ota.agent.HeartbeatService;
import us.branomex.ota.agent.MainActivity;
import us.branomex.ota.agent.OtaStatusActivity;

@RunWith(RobolectricTestRunner.class)
public class AgentLauncher {
    private final List<String> shown = new ArrayList<>();
    private volatile String downloadEnd;

    @Test public void launch() throws Exception {
        OtaServer server = OtaServer.start();
        applyDevice(System.getenv("SMDT_DEVICE_PROPS"));
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(main.get()).getNextStartedService();
        print("[host] MainActivity asked for " + asked.getComponent().getShortClassName()
                + (main.get().isFinishing() ? " and finished" : ""));
        Robolectric.buildService(HeartbeatService.class, asked).create().startCommand(0, 1);

        String select = System.getProperty("launch.select", "");
        if (!select.isEmpty()) {
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    String state = intent.getStringExtra("state");
                    print("[broadcast] DOWNLOAD_STATUS " + state + " " + intent.getIntExtra("progress", 0)
                            + "% " + intent.getStringExtra("detail"));
                    if (!"downloading".equals(state)) downloadEnd = state;
                }
            }, new IntentFilter("us.branomex.ota.agent.DOWNLOAD_STATUS"), Context.RECEIVER_NOT_EXPORTED);
            print("[host] starting FirmwareDownloadService with firmware=" + select);
            Robolectric.buildService(FirmwareDownloadService.class, new Intent(app,
                    FirmwareDownloadService.class).putExtra("firmware", select)).create().startCommand(0, 1);
        }

        String firmware = System.getProperty("launch.firmware", "");
        String jobId = null;
        ActivityController<OtaStatusActivity> screen = null;
        String end = "time limit";
        long deadline = System.currentTimeMillis()
                + 1000L * Long.parseLong(System.getProperty("launch.seconds", "120"));
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (!firmware.isEmpty() && jobId == null && !server.secrets.isEmpty()) {
                jobId = server.otaCommand(server.secrets.keySet().iterator().next(),
                        new File(firmware), System.getProperty("launch.version", "")).getString("jobId");
            }
            for (Intent open; (open = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (!open.getComponent().getClassName().equals(OtaStatusActivity.class.getName())) {
                    print("[host] the app opens " + open.getComponent().flattenToShortString());
                } else if (screen == null) {
                    screen = Robolectric.buildActivity(OtaStatusActivity.class, open).setup();
                } else {
                    screen.newIntent(open);
                }
            }
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                show("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (n.extras.containsKey(Notification.EXTRA_PROGRESS)
                        ? " · " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "%" : ""));
            }
            if (screen != null) show("[screen] " + describe(screen.get().getWindow().getDecorView()));
            if (downloadEnd != null || jobId != null && ended(server, jobId)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                if (screen != null) show("[screen] " + describe(screen.get().getWindow().getDecorView()));
                end = downloadEnd != null ? "download " + downloadEnd : jobId + " ended";
                break;
            }
        }
        print("[host] done: " + end);
    }

    /** Build.DISPLAY and Build.MODEL come from the device's properties, as on the board. */
    public static void applyDevice(String propertiesFile) throws Exception {
        Properties device = new Properties();
        try (InputStream in = new FileInputStream(propertiesFile)) {
            device.load(in);
        }
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY",
                device.getProperty("ro.build.display.id", "robolectric"));
        ReflectionHelpers.setStaticField(Build.class, "MODEL",
                device.getProperty("ro.product.model", "robolectric"));
    }

    private static boolean ended(OtaServer server, String jobId) {
        for (JSONObject report : server.reports) {
            if (jobId.equals(report.optString("jobId"))
                    && report.optString("state").matches(OtaServer.JOB_ENDS)) return true;
        }
        return false;
    }

    private static String describe(View view) {
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\" ";
        if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            return bar.isIndeterminate() ? "[progress …] " : "[progress " + bar.getProgress() + "] ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private void show(String line) {
        if (!shown.contains(line)) {
            shown.add(line);
            print(line);
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
