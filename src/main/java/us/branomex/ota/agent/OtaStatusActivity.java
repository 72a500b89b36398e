package us.branomex.ota.agent;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Status screen showing the OTA progress published through shared preferences. */
public class OtaStatusActivity extends Activity {
    private static final String STORE = "infi_ota_visible_status";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() { @Override public void run() {
        render(); handler.postDelayed(this, 500); }};
    private TextView status, detail; private ProgressBar progress;

    static void publish(Context context, String text, int value) {
        context.getSharedPreferences(STORE, MODE_PRIVATE).edit()
                .putString("text", String.valueOf(text)).putInt("progress", value)
                .putLong("updated_at", System.currentTimeMillis()).apply();
        try { context.startActivity(new Intent(context, OtaStatusActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)); }
        catch (Exception ignored) {}
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL); root.setPadding(64, 80, 64, 64); root.setBackgroundColor(Color.WHITE);
        TextView brand = new TextView(this); brand.setText("INFI"); brand.setTextSize(38);
        brand.setTextColor(Color.rgb(16,42,86)); brand.setGravity(Gravity.CENTER);
        TextView title = new TextView(this); title.setText("System Update"); title.setTextSize(28);
        title.setTextColor(Color.rgb(16,42,86)); title.setGravity(Gravity.CENTER); title.setPadding(0,24,0,36);
        status = new TextView(this); status.setTextSize(21); status.setGravity(Gravity.CENTER);
        detail = new TextView(this); detail.setTextSize(15); detail.setGravity(Gravity.CENTER); detail.setPadding(0,16,0,24);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
        Button close = new Button(this); close.setText("CLOSE"); close.setOnClickListener(v -> finish());
        root.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(detail, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(close, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
    private void render() {
        SharedPreferences p = getSharedPreferences(STORE, MODE_PRIVATE);
        int percent = p.getInt("progress", 0);
        status.setText(p.getString("text", "Preparing approved update"));
        detail.setText((percent >= 0 ? percent + "% · " : "") + "Installed: " + Build.DISPLAY);
        progress.setIndeterminate(percent < 0); if (percent >= 0) progress.setProgress(percent);
    }
}
