package us.branomex.ota.agent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try { startForegroundService(new Intent(this, HeartbeatService.class)); }
        catch (Exception ignored) {}
        finishAndRemoveTask();
        overridePendingTransition(0, 0);
    }
}
