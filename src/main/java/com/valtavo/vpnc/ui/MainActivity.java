/*
 * Shows the country list and connects to the chosen country through VpnManager. On create, the
 * screen lists whatever server data is already cached and starts a sync; when the sync posts
 * EventSync, the list is rebuilt from the new cache. Tapping a country saves its short code as
 * "current_country" and then connects, and connect looks up the country to use from that saved
 * code. The activity is on EventBus only between onResume and onPause, so any state that changes
 * while it is paused is read again from VpnManager in onResume.
 */
package com.valtavo.vpnc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ListCountryAdapter;
import com.android.event.EventSync;
import com.android.feature.ServerData;
import com.android.model.Country;
import com.android.view.ClockView;
import com.valtavo.vpnlib.ConnectEvent;
import com.valtavo.vpnlib.ConnectEventFail;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;
import com.valtavo.vpnlib.VpnNotifyConfig;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the countries, connects to the chosen one, shows the clock while connected.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    private VpnManager vpnManager;
    private ClockView clock;
    private Button btnConnect;
    private RecyclerView rvCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // These icons and this activity become the notification's small icon and the screen its
        // tap opens; VpnManagerTest checks both on the service's notification.
        vpnManager = VpnManager.getInstance(new VpnNotifyConfig() {
            @Override
            public int getConnectedIcon() {
                return R.drawable.ic_connected;
            }

            @Override
            public int getNotConnectedIcon() {
                return R.drawable.ic_not_connected;
            }

            @Override
            public Class getActivity() {
                return MainActivity.class;
            }
        });
        clock = findViewById(R.id.clock);
        btnConnect = findViewById(R.id.btn_connect);
        rvCountry = findViewById(R.id.rv_country);
        rvCountry.setLayoutManager(new LinearLayoutManager(this));
        // One button both connects and disconnects, chosen by the manager's current state at the
        // moment of the tap.
        btnConnect.setOnClickListener(v -> {
            if (vpnManager.isConnected())
                vpnManager.stopVpn(this);
            else
                connect();
        });
        showCountries();
        // ServerListTest shows that EventSync is posted even for an empty or failed response, so
        // onEventSync runs after every sync.
        ServerData.syncData(this, getString(R.string.server_list_url));
    }

    private void showCountries() {
        List<Country> countries = ServerData.getListCountry(this);
        // With no cached list (first run, or a cache that is not a JSON array), the list stays
        // empty until the sync finishes.
        if (countries == null) return;
        rvCountry.setAdapter(new ListCountryAdapter(countries, country -> {
            // The code must be saved before connect, because connect picks the country again
            // through ServerData.getCountry, which uses the saved code or else the first country.
            Saver.write(this, "current_country", country.getCountryShort());
            connect();
        }, ContextCompat.getColor(this, R.color.country_background), ContextCompat.getColor(this, R.color.country_text)));
    }

    private void connect() {
        Country country = ServerData.getCountry(this);
        // getCountry gives null only while there is no cached list, so nothing happens then.
        if (country == null) return;
        MyLog.d(TAG, "connect: " + country.getCountryLong());
        // Without VPN permission, startVpn asks for it under START_VPN_PROFILE, and
        // onActivityResult calls connect again once it is granted.
        vpnManager.startVpn(this, country.getConfigDatas());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied request or any other result is ignored, and the tunnel stays down.
        if (requestCode == VpnManager.START_VPN_PROFILE && resultCode == RESULT_OK)
            connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        vpnManager.onResume(this);
        // Connect events posted while the activity was paused never reached it, so the label is
        // set here from the manager's state.
        btnConnect.setText(vpnManager.isConnected() ? R.string.disconnect : R.string.connect);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        vpnManager.onPause(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSync(EventSync event) {
        showCountries();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEvent(ConnectEvent event) {
        // The clock counts from the moment this event arrives, not from when the tunnel actually
        // came up.
        if (event.isConnected())
            clock.setTimeStart(System.currentTimeMillis());
        clock.setVisibility(event.isConnected() ? View.VISIBLE : View.GONE);
        btnConnect.setText(event.isConnected() ? R.string.disconnect : R.string.connect);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEventFail(ConnectEventFail event) {
        // Only a toast is shown; the button and the clock keep whatever state they had.
        Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
    }
}
