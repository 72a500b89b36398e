package us.branomex.ota.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AgentLauncher;
import standin.OtaServer;

/** Starts the stand-in server and gives each test the sample K4 device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
    static final String K4 = "ro.serialno=K4R76JW24110027\nro.product.model=K4\n"
            + "ro.build.ab_update=true\nro.build.display.id=K4_RK3576E_V1.2_20250301120000\n";
    protected OtaServer server;
    protected Application app;

    @Before public void startServer() throws Exception {
        server = OtaServer.start();
        app = RuntimeEnvironment.getApplication();
        device(K4);
    }

    /** Rewrites the properties file that /system/bin/getprop reads, and the build from it. */
    static void device(String properties) throws Exception {
        String file = System.getenv("SMDT_DEVICE_PROPS");
        Files.writeString(new File(file).toPath(), properties);
        AgentLauncher.applyDevice(file);
    }

    /** Enrolls as HeartbeatService does. */
    SecureIdentityStore enroll() throws Exception {
        SecureIdentityStore store = new SecureIdentityStore(app);
        org.json.JSONObject enrollment = AgentProtocol.enroll(app, "K4").getJSONObject("enrollment");
        store.save(enrollment.getString("agentId"), enrollment.getString("agentSecret"), "K4");
        return store;
    }

    /** Waits up to 20 s of real time, idling the main looper, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        if (!condition.call()) throw new AssertionError("condition not reached in time");
    }
}
