package us.branomex.ota.agent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Streams only fixed, approved firmware URLs, resuming a partial download when possible.
 * It verifies the size and checksum and atomically replaces update_smdt.zip before
 * handing control to the installed updater.
 */
public class FirmwareDownloadService extends Service {
    static final String ACTION_STATUS = "us.branomex.ota.agent.DOWNLOAD_STATUS";
    private static final String CHANNEL = "infi-ota-download";
    private final AtomicBoolean running = new AtomicBoolean();

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String id = intent == null ? "" : intent.getStringExtra("firmware");
        if (!running.compareAndSet(false, true)) {
            send("downloading", 0, "An approved OTA download is already running.");
            return START_NOT_STICKY;
        }
        startForeground(3577, Notifications.build(this, CHANNEL, "Preparing OTA firmware",
                "Checking approved selection", 0));
        new Thread(() -> download(id)).start();
        return START_NOT_STICKY;
    }
    private void download(String firmwareId) {
        File zip = null;
        HttpURLConnection connection = null;
        try {
            final Firmware firmware = Firmware.forId(firmwareId);
            final File storage = Environment.getExternalStorageDirectory();
            if (allocatableBytes(storage) < firmware.size + 256L * 1024 * 1024)
                throw new IllegalStateException("Not enough free storage");
            final File partial = new File(storage, ".infi-update-download.part");
            long offset = partial.exists() ? partial.length() : 0;
            if (offset > firmware.size) {
                if (!partial.delete()) throw new IllegalStateException("Cannot reset invalid partial file");
                offset = 0;
            }
            connection = (HttpURLConnection) new URL(firmware.url).openConnection();
            connection.setConnectTimeout(30_000); connection.setReadTimeout(60_000);
            connection.setInstanceFollowRedirects(true);
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
                throw new IllegalStateException("Download server returned " + code);
            // The server ignored the range request and is sending the whole file.
            if (offset > 0 && code == HttpURLConnection.HTTP_OK) offset = 0;
            try (RandomAccessFile output = new RandomAccessFile(partial, "rw");
                 InputStream input = connection.getInputStream()) {
                if (offset == 0) output.setLength(0);
                output.seek(offset);
                byte[] buffer = new byte[1024 * 1024];
                int lastPercent = -1;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read); offset += read;
                    int percent = (int) Math.min(99, offset * 100 / firmware.size);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        update("Downloading approved OTA", percent);
                        send("downloading", percent, null);
                    }
                }
            }
            // A file that fails either check is deleted, so a retry starts from zero.
            if (partial.length() != firmware.size) {
                partial.delete();
                throw new IllegalStateException("Downloaded byte count does not match approved firmware");
            }
            update("Verifying firmware integrity", 99);
            if (!digest(partial, firmware.algorithm).equalsIgnoreCase(firmware.digest)) {
                partial.delete();
                throw new IllegalStateException("Firmware checksum does not match approved release");
            }
            zip = new File(storage, "update_smdt.zip");
            Files.move(partial.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            update("OTA ready for KIOSK confirmation", 100);
            send("ready", 100, zip.getAbsolutePath());
            startActivity(new Intent().setComponent(new ComponentName(
                    "android.rockchip.update.service", "android.rockchip.update.service.Setting"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            update("OTA preparation stopped", -1);
            send("failed", 0, safe(e));
        } finally {
            if (connection != null) connection.disconnect();
            running.set(false); stopForeground(STOP_FOREGROUND_DETACH); stopSelf();
        }
    }
    private void update(String text, int progress) {
        getSystemService(NotificationManager.class).notify(3577,
                Notifications.build(this, CHANNEL, "INFI OTA", text, progress));
    }
    private long allocatableBytes(File storage) {
        try {
            StorageManager m = getSystemService(StorageManager.class);
            return m.getAllocatableBytes(m.getUuidForPath(storage));
        } catch (Exception ignored) {
            return storage.getUsableSpace();
        }
    }
    private void send(String state, int percent, String detail) {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName())
                .putExtra("state", state).putExtra("progress", percent).putExtra("detail", detail));
    }
    private static String safe(Exception e) {
        String m = e.getMessage(); return m == null || m.length() > 160 ? "OTA preparation failed safely" : m;
    }
    private static String digest(File file, String algorithm) throws Exception {
        MessageDigest d = MessageDigest.getInstance(algorithm);
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024]; for (int r; (r = input.read(buffer)) != -1; )
                d.update(buffer, 0, r);
        }
        StringBuilder out = new StringBuilder(); for (byte b : d.digest())
            out.append(String.format(Locale.US, "%02x", b));
        return out.toString();
    }
    @Override public void onCreate() { super.onCreate(); getSystemService(NotificationManager.class)
            .createNotificationChannel(new NotificationChannel(CHANNEL, "INFI OTA download", NotificationManager.IMPORTANCE_LOW)); }
    @Override public IBinder onBind(Intent intent) { return null; }

    /** Fixed firmware allowlist. */
    private static final class Firmware {
        final String url, algorithm, digest; final long size;
        Firmware(String url, long size, String algorithm, String digest) {
            this.url = url; this.size = size; this.algorithm = algorithm; this.digest = digest;
        }
        static Firmware forId(String id) {
            if ("k4".equals(id)) return new Firmware("https://drive.usercontent.google.com/"
                    + "download?id=1DwjLB5-eXxDbxcMYubVqBNylJ9p8Xgh_&export=download&confirm=t",
                    1_413_601_550L, "MD5", "1b684827c450311384da4ba0477c092f");
            if ("k5".equals(id)) return new Firmware("https://drive.usercontent.google.com/"
                    + "download?id=1Izj-y2mfxtVSDm56vZVqJo7uuqfdpdG-&export=download&confirm=t",
                    1_424_079_216L, "SHA-256",
                    "cdf6769958b4b1ef8932b274013dd5735cd45ba5afbdb63af286acb642f70b03");
            throw new IllegalArgumentException("Unknown or unapproved firmware selection");
        }
    }
}
