/*
 * Drives the flow end to end: the list loads, a row is tapped, permission is granted, the service
 * starts, the clock shows, and the button disconnects. The stub service is bound and started by
 * hand, because Robolectric records started services but does not run them.
 */
package com.valtavo.vpnc.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.VpnManager;

import de.blinkt.openvpn.core.OpenVPNService;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The app's start: MainActivity with stubs/servers.json served on the loopback port of its list URL. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheCountriesConnectsToTheTappedOneAndDisconnects() throws Exception {
        // A binding to the OpenVPNService component with START_SERVICE is answered with this
        // created stub's internal binder.
        ServiceController<OpenVPNService> service = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/servers.json")), "UTF-8")));
            // The mock server listens on the loopback port taken from server_list_url, so the sync
            // that onCreate starts fetches the stub list.
            server.start(InetAddress.getLoopbackAddress(), Uri.parse(app.getString(R.string.server_list_url)).getPort());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.rv_country);
            // The loop polls for up to 200 × 50 ms = 10 s, idling the main looper each time so the
            // main-thread EventSync can rebuild the list, and stops once three rows exist.
            for (int i = 0; i < 200 && list.getChildCount() < 3; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(3, list.getChildCount());

            list.getChildAt(1).performClick();
            // Permission is not yet granted, so the tap's connect first asks for it under
            // START_VPN_PROFILE.
            ShadowActivity.IntentForResult permission = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(VpnManager.START_VPN_PROFILE, permission.requestCode);
            // A null prepare result means the permission is held, so the connect that follows the
            // result starts the service instead of asking again.
            ShadowVpnService.setPrepareResult(null);
            // Older start records are dropped, so the next started service is the one this connect
            // starts.
            shadowOf(app).clearStartedServices();
            shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null);
            // Delivering the start intent makes the stub look up the profile and report connected.
            // The looper idle lets that broadcast and the ConnectEvent reach the activity.
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            View clock = activity.findViewById(R.id.clock);
            assertEquals(View.VISIBLE, clock.getVisibility());

            // The tunnel is connected, so the same button now stops it.
            activity.findViewById(R.id.btn_connect).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, clock.getVisibility());
        }
        // Destroying the service removes its VpnStatus listener, so it sends no broadcasts in
        // later tests.
        service.destroy();
    }
}
