package us.branomex.ota.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 6 and 7: the status screen, and the approved firmware download service. */
public class StatusAndDownloadTest extends AgentTestBase {
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    private static String text(ViewGroup root, int index) {
        return ((TextView) root.getChildAt(index)).getText().toString();
    }

    @Test public void statusScreenShowsPublishedProgress() throws Exception {
        OtaStatusActivity.publish(app, "Downloading approved OTA", 42);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OtaStatusActivity.class.getName(), open.getComponent().getClassName());
        Notification notification = Notifications.buildOta(app, HeartbeatService.CHANNEL, "Downloading", 42);
        assertEquals(OtaStatusActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());

        ActivityController<OtaStatusActivity> screen =
                Robolectric.buildActivity(OtaStatusActivity.class, open).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        ProgressBar bar = (ProgressBar) root.getChildAt(4);
        assertEquals("INFI", text(root, 0));
        assertEquals("System Update", text(root, 1));
        assertEquals("Downloading approved OTA", text(root, 2));
        assertEquals("42% · Installed: " + Build.DISPLAY, text(root, 3));
        assertEquals(42, bar.getProgress());

        OtaStatusActivity.publish(app, "OTA preparation stopped", -1);
        await(() -> bar.isIndeterminate());
        assertEquals("Installed: " + Build.DISPLAY, text(root, 3));
        assertTrue(root.getChildAt(5).performClick());
        assertTrue(screen.get().isFinishing());
    }

    private String download(String firmware) throws Exception {
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("state") + ": " + intent.getStringExtra("detail"));
            }
        }, new IntentFilter(FirmwareDownloadService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        Intent kiosk = new Intent(app, FirmwareDownloadService.class);
        if (firmware != null) kiosk.putExtra("firmware", firmware);
        ServiceController<FirmwareDownloadService> service =
                Robolectric.buildService(FirmwareDownloadService.class, kiosk).create().startCommand(0, 1);
        service.startCommand(0, 2);
        await(() -> broadcasts.stream().anyMatch(b -> b.startsWith("failed") || b.startsWith("ready")));
        return broadcasts.stream().filter(b -> !b.startsWith("downloading")).findFirst().get();
    }

    @Test public void unknownOrMissingSelectionIsRefused() throws Exception {
        assertEquals("failed: Unknown or unapproved firmware selection", download("k9"));
        broadcasts.clear();
        assertEquals("failed: Unknown or unapproved firmware selection", download(null));
    }

    @Test public void shortDownloadIsRefusedAndOneRunsAtATime() throws Exception {
        Files.write(new File(System.getProperty("standin.hostDir"), "1Izj-y2mfxtVSDm56vZVqJo7uuqfdpdG-").toPath(),
                new byte[64 * 1024]);
        assertEquals("failed: Downloaded byte count does not match approved firmware", download("k5"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".infi-update-download.part").exists());
        assertTrue(broadcasts.toString(),
                broadcasts.contains("downloading: An approved OTA download is already running."));
        assertTrue(broadcasts.contains("downloading: null"));
    }
}
