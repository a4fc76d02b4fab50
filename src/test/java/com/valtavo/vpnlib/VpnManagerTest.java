/*
 * Robolectric tests of VpnManager against the stub OpenVPN library. They cover loading a config,
 * asking for VPN permission, starting the service, turning status broadcasts into ConnectEvents
 * and traffic callbacks, and stopping. Each test collects ConnectEvents in order through EventBus.
 * startPermitted grants permission, binds the stub and resumes before it starts, while run
 * delivers that start to the stub, which reports connected. broadcast imitates a status broadcast
 * with chosen extras.
 */
package com.valtavo.vpnlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {
    /**
     * startVpn takes the config as Base64 text. This one has a remote line, which the stub parser
     * needs before it builds a profile.
     */
    private static final String CONFIG = Base64.getEncoder().encodeToString("client\nremote vpn.example.net 1194\n".getBytes());
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ConnectEvent> events = new ArrayList<>();
    private final VpnManager vpn = VpnManager.getInstance(new VpnNotifyConfig() {
        public int getConnectedIcon() { return R.drawable.ic_connected; }
        public int getNotConnectedIcon() { return R.drawable.ic_not_connected; }
        public Class getActivity() { return AppCompatActivity.class; }
    });
    private AppCompatActivity activity;
    private ServiceController<OpenVPNService> service;

    @Subscribe
    public void onConnectEvent(ConnectEvent event) { events.add(event); }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // The manager is paused as the host activity would be, which matches the onResume in
        // startPermitted.
        vpn.onPause(activity);
        // Destroying the service removes its state listener, so a later test's status changes do
        // not reach this one.
        if (service != null) service.destroy();
        EventBus.getDefault().unregister(this);
    }

    /** With VPN permission, as the host's resumed activity: binds the service and starts the config. */
    private Intent startPermitted() {
        // A null prepare result means permission is held, so startVpn starts the service instead
        // of asking.
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(OpenVPNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.get().onBind(new Intent(OpenVPNService.START_SERVICE)));
        vpn.onResume(activity);
        shadowOf(app).clearStartedServices();
        vpn.startVpn(activity, CONFIG);
        // The start intent is only recorded here; the caller passes it to run to reach the
        // service.
        return shadowOf(app).getNextStartedService();
    }

    private void run(Intent started) {
        service.withIntent(started).startCommand(0, 1);
        // Idling delivers the service's status broadcast to the manager on the main thread, and
        // through it the ConnectEvent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The extras are key and value pairs: i is the key and i + 1 its value. For example,
     * ("status", "LEVEL_NOTCONNECTED") adds one extra.
     */
    private void broadcast(String... extras) {
        Intent intent = new Intent(VpnManager.BROADCAST_ACTION).setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionIsAskedOnlyForAConfigThatLoads() {
        // Text that is not Base64, and a config without a remote, both fail to load, so no
        // permission request is made.
        vpn.startVpn(activity, "not base64!");
        vpn.startVpn(activity, Base64.getEncoder().encodeToString("client\ndev tun\n".getBytes()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        vpn.startVpn(activity, CONFIG);
        // Until setPrepareResult(null), prepare still returns an intent here, so a loadable config
        // leads to a permission request.
        assertEquals(VpnManager.START_VPN_PROFILE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(vpn.checkVpnAvailable(activity));
        vpn.startRequestActivity(activity);
        assertEquals(VpnManager.START_VPN_PROFILE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ShadowVpnService.setPrepareResult(null);
        assertTrue(vpn.checkVpnAvailable(activity));
    }

    @Test
    public void connectRunsTheServiceWithTheProfile() {
        Intent started = startPermitted();
        assertEquals("vpn.example.net", ProfileManager.get(app, started.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID)).mServerName);
        // A disconnected status before any connection posts no event.
        broadcast("status", "LEVEL_NOTCONNECTED");
        assertTrue(events.isEmpty());
        run(started);
        assertTrue(vpn.isConnected());
        // The connected broadcast from run gives exactly one event.
        assertEquals(1, events.size());
        assertTrue(events.get(0).isConnected());
    }

    @Test
    public void sessionTrafficReachesTheListenerAndTheDisconnectedEventsElseTheSavedOne() {
        List<String> traffic = new ArrayList<>();
        vpn.registerTrafficUpdate((download, upload) -> traffic.add(download + "/" + upload));
        run(startPermitted());
        // The session extras reach the traffic listener once, as "3 MB/1 MB". The second
        // broadcast, without extras, does not call the listener.
        broadcast("status", "LEVEL_NOTCONNECTED", "download_session", "3 MB", "upload_session", "1 MB");
        assertEquals(List.of("3 MB/1 MB"), traffic);
        broadcast("status", "LEVEL_NOTCONNECTED");
        // Events 1 and 2 are the two disconnected ones. Both carry "3 MB" and "1 MB", so the one
        // without extras gets the traffic from the earlier broadcast.
        for (ConnectEvent event : events.subList(1, 3)) {
            assertFalse(event.isConnected());
            assertEquals("3 MB", event.getDownloadSession());
            assertEquals("1 MB", event.getUploadSession());
        }
    }

    @Test
    public void stopVpnDisconnectsAndTheNotificationFollowsTheState() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        run(startPermitted());
        Notification connected = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(VpnManager.config.getConnectedIcon(), connected.getSmallIcon().getResId());
        assertEquals(VpnManager.config.getActivity().getName(),
                shadowOf(connected.contentIntent).getSavedIntent().getComponent().getClassName());
        // The private waitThread is read before stopping, so the test can check that it ends.
        Thread timeout = ReflectionHelpers.getField(vpn, "waitThread");
        vpn.stopVpn(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The thread must end within 5 s of stopVpn.
        timeout.join(5000);
        assertFalse(timeout.isAlive());
        assertFalse(vpn.isConnected());
        assertFalse(events.get(events.size() - 1).isConnected());
        assertEquals(VpnManager.config.getNotConnectedIcon(),
                shadowOf(manager).getAllNotifications().get(0).getSmallIcon().getResId());
    }
}
