package us.branomex.ota.agent;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class Notifications {
    static Notification buildSilent(Context context, String channelId) {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("INFI Device Agent")
                .setContentText("Connected")
                .setShowWhen(false).setLocalOnly(true).build();
    }

    static Notification buildOta(Context context, String channelId, String status, int progress) {
        Intent open = new Intent(context, OtaStatusActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3576, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("INFI System Update")
                .setContentText(status)
                .setContentIntent(pendingIntent)
                .setOngoing(progress >= 0).setAutoCancel(progress < 0 || progress >= 100);
        if (progress >= 0) builder.setProgress(100, progress, false)
                .setContentInfo(progress + "%").setSubText(progress + "%");
        return builder.build();
    }

    static Notification build(Context context, String channelId, String title, String status, int progress) {
        return buildOta(context, channelId, status, progress);
    }
}
