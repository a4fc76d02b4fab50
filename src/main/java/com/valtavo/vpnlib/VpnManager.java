/*
 * Wraps an embedded OpenVPN client for one app: it decodes a base64 config into a profile, then
 * either asks for VPN permission or launches the connection. After a launch it arms a two-minute
 * watchdog that stops the attempt and posts a ConnectEventFail if the VPN is still not active. An
 * activity must call onResume to bind the service and register two receivers on one broadcast
 * action, and must call onPause to undo both; stopVpn can reach the service only through the
 * binder obtained there. Status broadcasts become ConnectEvent posts on EventBus, while traffic
 * figures are saved and passed to one registered listener. The flag waitConnect and the value
 * connectToken are shared by startVpn, the watchdog thread and the status receiver.
 */
package com.valtavo.vpnlib;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class VpnManager {
    /**
     * Both receivers registered in onResume filter on this one action and tell broadcasts apart by
     * their extras.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    public static final int START_VPN_PROFILE = 70;

    /**
     * Static and set only by the first getInstance call that finds it null, so later arguments are
     * ignored.
     */
    public static VpnNotifyConfig config;
    /**
     * True from a launch until a LEVEL_CONNECTED status arrives; while it is true,
     * LEVEL_NOTCONNECTED broadcasts are not reported as disconnects.
     */
    private boolean waitConnect = false;
    private boolean isBindedService;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null before binding, so
     * stopVpn then skips the service call.
     */
    private static IOpenVPNServiceInternal.Stub mVPNService;
    private VpnProfile vpnProfile;
    private static VpnManager ourInstance;
    private BroadcastReceiver mStatusReceiver;
    private Thread waitThread;

    /**
     * Launch time in milliseconds, used to tie a watchdog to its own attempt.
     */
    private long connectToken;
    private OnTrafficUpdate trafficListener;

    private VpnManager() {
    }

    /**
     * Creates the shared instance on first use and returns the same one afterwards.
     */
    public static VpnManager getInstance(VpnNotifyConfig vpnNotifyConfig){
        if (ourInstance == null)
            ourInstance = new VpnManager();
        if (config == null)
            config = vpnNotifyConfig;
        return ourInstance;
    }

    /**
     * Marks the connected profile as disconnected, cancels any pending watchdog and asks the bound
     * service to stop.
     */
    public void stopVpn(Context context){
        ProfileManager.setConntectedVpnProfileDisconnected(context);
        if (waitThread != null)
            waitThread.interrupt();
        if (mVPNService != null) {
            try {
                mVPNService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns quietly if the profile cannot be decoded or parsed; when permission is still needed
     * it only shows the consent screen and does not connect.
     */
    public void startVpn(final AppCompatActivity context, String profile){
        if (!loadVpnProfile(context, profile))  return;

        // prepare returns null when the app already holds VPN permission, which is the only case
        // that launches.
        Intent intent = VpnService.prepare(context);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                context.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            VPNLaunchHelper.startOpenVpn(vpnProfile, context);
            waitConnect = true;
            connectToken = System.currentTimeMillis();
            // Example: an attempt at 1000 captures 1000; a later attempt at 5000 sets connectToken
            // to 5000, so the first watchdog returns without stopping anything.
            final long tempToken = connectToken;

            // Interrupting makes the older watchdog's sleep throw, so it never stops the newer
            // attempt.
            if (waitThread != null)
                waitThread.interrupt();
            // Give up on this attempt if it is not connected within two minutes
            waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.SECONDS.sleep(120);
                        if (tempToken != connectToken) return;
                        if (isConnected()) return;
                        // Only reached when this attempt is still the latest and not active after
                        // 120 seconds.
                        stopVpn(context);
                        EventBus.getDefault().post(new ConnectEventFail());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            waitThread.start();
        }
    }

    /**
     * Bad base64 throws and returns false, leaving vpnProfile unchanged.
     */
    private boolean loadVpnProfile(Context context, String profile) {
        byte[] data;
        try {
            data = Base64.decode(profile, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A parse failure also returns false, and vpnProfile keeps its earlier value, since it is
        // assigned only after parseConfig succeeds.
        ConfigParser cp = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            ProfileManager.getInstance(context).addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The cast assumes the bound service hands back the Stub type directly.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mVPNService = (IOpenVPNServiceInternal.Stub) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mVPNService = null;
        }
    };

    /**
     * Each call builds new receiver objects and overwrites the fields, so calls must pair with
     * onPause or earlier receivers can no longer be unregistered.
     */
    public void onResume(final AppCompatActivity c){
        Intent intent = new Intent(c, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Records whether binding succeeded so onPause unbinds only in that case.
        isBindedService = c.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String statusName = intent.getStringExtra("status");
                // Broadcasts without a status, or with a name that is not a ConnectionStatus
                // constant, are ignored; only LEVEL_CONNECTED and LEVEL_NOTCONNECTED lead to
                // events.
                if (statusName == null) return;
                ConnectionStatus status;
                try {
                    status = ConnectionStatus.valueOf(statusName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (status){
                    case LEVEL_CONNECTED:
                        // Clearing the flag lets a later LEVEL_NOTCONNECTED count as a real
                        // disconnect.
                        waitConnect = false;
                        EventBus.getDefault().post(new ConnectEvent(true, null, null));
                        Log.d("ICT", "onReceive: connected");
                        break;
                    case LEVEL_NOTCONNECTED:
                        // While a launch is pending, not-connected states are treated as part of
                        // connecting and nothing is posted.
                        if (!waitConnect){
                            String downloadSession = intent.getStringExtra("download_session");
                            String uploadSession = intent.getStringExtra("upload_session");
                            // Falls back to the last figures trafficReceiver saved, which stay
                            // null if none were ever saved.
                            if (downloadSession == null)
                                downloadSession = Saver.readString(context, "traffic_in", null);
                            if (uploadSession == null)
                                uploadSession = Saver.readString(context, "traffic_out", null);
                            EventBus.getDefault().post(new ConnectEvent(false, downloadSession, uploadSession));
                            Log.d("ICT", "onReceive: disconnected " + downloadSession + "  " + uploadSession);
                        }
                        break;
                }
            }
        };
        ContextCompat.registerReceiver(c, mStatusReceiver, new IntentFilter(BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Receives the same broadcasts as the status receiver but acts only when both traffic
        // extras are present.
        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String downloadSession = intent.getStringExtra("download_session");
                String uploadSession = intent.getStringExtra("upload_session");
                if (downloadSession == null || uploadSession == null) return;
                // Kept for the disconnected event of a broadcast that carries no traffic.
                Saver.write(context, "traffic_in", downloadSession);
                Saver.write(context, "traffic_out", uploadSession);
                if (trafficListener != null)
                    trafficListener.onUpdate(downloadSession, uploadSession);
            }
        };
        ContextCompat.registerReceiver(c, trafficReceiver, new IntentFilter(BROADCAST_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void onPause(AppCompatActivity c){
        // Cleared before unbinding so a second onPause does not unbind again.
        if (isBindedService) {
            isBindedService = false;
            c.unbindService(mConnection);
        }
        // Unregistering a receiver that onResume has not registered throws; exceptions are
        // swallowed so the status receiver below is still removed.
        try {
            c.unregisterReceiver(trafficReceiver);
        } catch (Exception e) {
        }
        try {
            c.unregisterReceiver(mStatusReceiver);
        } catch (Exception e) {
        }
    }

    private BroadcastReceiver trafficReceiver;

    /**
     * Holds a single listener; a new call replaces the old one and null stops forwarding.
     */
    public void registerTrafficUpdate(OnTrafficUpdate trafficListener){
        this.trafficListener = trafficListener;
    }

    /**
     * Returns true when permission is already granted; otherwise it records the waiting-for-user
     * state without showing any screen.
     */
    public boolean checkVpnAvailable(Context c) {
        Intent intent = VpnService.prepare(c);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            return false;
        }
        return true;
    }

    /**
     * Same permission step as startVpn without loading a profile; does nothing when permission is
     * already held.
     */
    public void startRequestActivity(AppCompatActivity c){
        Intent intent = VpnService.prepare(c);
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                c.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        }
    }

    /**
     * Reads the library's global state, so it covers any active connection, not only one started
     * here.
     */
    public boolean isConnected(){
        return VpnStatus.isVPNActive();
    }

    /**
     * Receives download and upload session figures as the strings found in the broadcast extras.
     */
    public interface OnTrafficUpdate{
        void onUpdate(String download_session, String upload_session);
    }
}
