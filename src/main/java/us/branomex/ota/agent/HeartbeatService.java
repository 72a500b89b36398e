package us.branomex.ota.agent;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Foreground service that enrolls the device, polls for OTA work and sends heartbeats. */
public class HeartbeatService extends Service {
    static final String CHANNEL = "infi-agent";
    private ScheduledExecutorService otaExecutor;
    private ScheduledExecutorService heartbeatExecutor;
    private RemoteOtaCoordinator coordinator;
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "INFI Device Agent", NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        startForeground(3576, Notifications.buildSilent(this, CHANNEL));
        otaExecutor = Executors.newSingleThreadScheduledExecutor();
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
        otaExecutor.scheduleWithFixedDelay(this::enrollAndPollSafely, 0, 15, TimeUnit.SECONDS);
        heartbeatExecutor.scheduleWithFixedDelay(this::heartbeatSafely, 5, 30, TimeUnit.SECONDS);
    }
    private void enrollAndPollSafely() {
        try {
            SecureIdentityStore store = new SecureIdentityStore(this);
            if (!store.enrolled()) {
                String model = AgentProtocol.detectProductModel();
                if (model.isEmpty()) return;
                JSONObject enrollment = AgentProtocol.enroll(this, model).getJSONObject("enrollment");
                store.save(enrollment.getString("agentId"), enrollment.getString("agentSecret"), model);
            }
            if (coordinator == null) coordinator = new RemoteOtaCoordinator(this, store, this::showOtaStatus);
            coordinator.tick();
        } catch (Exception ignored) {}
    }

    private void heartbeatSafely() {
        try {
            SecureIdentityStore store = new SecureIdentityStore(this);
            if (store.enrolled()) AgentProtocol.heartbeat(this, store);
        } catch (Exception ignored) { }
    }
    private void showOtaStatus(String text, int progress) {
        OtaStatusActivity.publish(this, text, progress);
        getSystemService(NotificationManager.class).notify(3576,
                Notifications.buildOta(this, CHANNEL, text, progress));
    }
    @Override public void onDestroy() {
        if (otaExecutor != null) otaExecutor.shutdownNow();
        if (heartbeatExecutor != null) heartbeatExecutor.shutdownNow();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
