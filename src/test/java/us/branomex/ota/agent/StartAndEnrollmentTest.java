package us.branomex.ota.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 1 to 3: start, enrollment through the service's loop, heartbeat. */
public class StartAndEnrollmentTest extends AgentTestBase {
    @Test public void startEnrollsThroughTheServiceLoop() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(main.get()).getNextStartedService();
        assertEquals(HeartbeatService.class.getName(), asked.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        ServiceController<HeartbeatService> service =
                Robolectric.buildService(HeartbeatService.class, asked).create();
        try {
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("INFI Device Agent", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Connected", shown.extras.getString(Notification.EXTRA_TEXT));
            await(() -> new SecureIdentityStore(app).enrolled());
            SecureIdentityStore store = new SecureIdentityStore(app);
            assertEquals("K4", store.productModel());
            JSONObject facts = server.enrolled.get(store.agentId());
            assertEquals("K4", facts.getString("model"));
            assertEquals("K4R76JW24110027", facts.getString("deviceSerialNumber"));
            assertTrue(facts.getJSONObject("capabilities").getBoolean("physicalDeviceSnAuthority"));
            assertTrue(facts.getJSONObject("capabilities").getBoolean("abOta"));
        } finally {
            service.destroy();
        }
    }

    @Test public void deviceWithoutModelPostsNothing() throws Exception {
        device("ro.serialno=0123456789ABCDEF\nro.build.display.id=generic\n");
        int enrolled = server.enrolled.size();
        ServiceController<HeartbeatService> service =
                Robolectric.buildService(HeartbeatService.class).create();
        try {
            Thread.sleep(2000);
            assertFalse(new SecureIdentityStore(app).enrolled());
            assertEquals(enrolled, server.enrolled.size());
        } finally {
            service.destroy();
        }
    }

    @Test public void modelComesFromCompleteSerialsThenBuildNames() throws Exception {
        device("ro.serialno=K5AB12SY77001234\n");
        assertEquals("K5", AgentProtocol.detectProductModel());
        // An incomplete serial falls back to the build's model name.
        device("ro.serialno=K4ABC\nro.product.model=k3-kiosk\n");
        assertEquals("K3", AgentProtocol.detectProductModel());
        // A serial of another model is not reported as this device's.
        device("ro.serialno=K5AB12SY77001234\n");
        JSONObject facts = AgentProtocol.hardwareFacts(app, "K4");
        assertEquals("", facts.getString("deviceSerialNumber"));
        assertFalse(facts.getJSONObject("capabilities").getBoolean("physicalDeviceSnAuthority"));
        assertFalse(facts.getJSONObject("capabilities").getBoolean("abOta"));
    }

    @Test public void heartbeatIsSignedWithTheStoredSecret() throws Exception {
        SecureIdentityStore store = enroll();
        AgentProtocol.heartbeat(app, store);
        assertEquals("K4", server.heartbeats.get(store.agentId()).getString("model"));

        store.save(store.agentId(), "not-the-secret", "K4");
        try {
            AgentProtocol.heartbeat(app, store);
            fail("a heartbeat signed with the wrong secret was accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("401"));
        }
    }
}
