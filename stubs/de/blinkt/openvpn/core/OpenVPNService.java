/*
 * Stand-in for the OpenVPN for Android library's OpenVPNService (README), and so for the tunnel device
 * and the VPN server: started with a known profile it reports connected. While it lives, each state
 * goes out as a status broadcast to this app and as the notification of VpnManager.config.
 */
package de.blinkt.openvpn.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.valtavo.vpnlib.VpnManager;
import com.valtavo.vpnlib.VpnNotifyConfig;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService implements VpnStatus.StateListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final String CHANNEL_ID = "openvpn_status";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("VPN").build());
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        // A known profile is reported connected at once, with no tunnel or OpenVPN process, unlike
        // the library's service, which reports its states as the connection actually progresses.
        if (profile == null)
            stopSelf(startId);
        else
            VpnStatus.updateStateString("CONNECTED", profile.mName, 0, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public void updateState(String state, String msg, int resId, ConnectionStatus level) {
        sendBroadcast(new Intent(VpnManager.BROADCAST_ACTION).setPackage(getPackageName())
                .putExtra("status", level.name()));
        VpnNotifyConfig config = VpnManager.config;
        if (config == null)
            return;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, config.getActivity()),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(level == ConnectionStatus.LEVEL_CONNECTED
                        ? config.getConnectedIcon() : config.getNotConnectedIcon())
                .setContentTitle(state)
                .setContentIntent(open)
                .build());
    }
}
