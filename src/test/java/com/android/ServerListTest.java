/*
 * Robolectric tests of ServerData's sync, of its cache in the private file "a" and of its country
 * choice, plus tests of ListCountryAdapter, Country flags and ClockView. The sync test registers
 * the test object on EventBus, and a semaphore counts the EventSync posts so the test can wait for
 * each sync. The file stubs/servers.json, read from the working directory, supplies three
 * countries, with the United States first and Japan third.
 */
package com.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.adapter.ListCountryAdapter;
import com.android.event.EventSync;
import com.android.feature.ServerData;
import com.android.model.Country;
import com.android.utils.FileUtils;
import com.android.view.ClockView;
import com.valtavo.vpnlib.R;
import com.valtavo.vpnlib.Saver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The semaphore starts with no permits, so each tryAcquire waits for one more EventSync.
     */
    private final Semaphore synced = new Semaphore(0);

    /**
     * With the default thread mode this runs on the thread that posts the event, so it needs no
     * main looper.
     */
    @Subscribe
    public void onSync(EventSync event) { synced.release(); }

    /**
     * ServerData is given the stub list by writing it straight into its cache file, with no
     * network involved.
     */
    private List<Country> cacheStubList() throws Exception {
        FileUtils.save(context, "a", new String(Files.readAllBytes(Paths.get("stubs/servers.json")), "UTF-8"));
        return ServerData.getListCountry(context);
    }

    /**
     * Three responses are queued: "[]", an empty body and a 500 error. Only the first one is
     * cached, and the other two leave the "[]" in place.
     */
    @Test
    public void syncCachesTheBodyAndAnEmptyOrErrorBodyKeepsIt() throws Exception {
        EventBus.getDefault().register(this);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("[]"));
            server.enqueue(new MockResponse().setBody(""));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
            for (int i = 0; i < 3; i++) {
                ServerData.syncData(context, server.url("/servers.json").toString());
                // Each of the three syncs must post EventSync within 10 seconds, including the
                // empty one and the failed one.
                assertTrue(synced.tryAcquire(10, TimeUnit.SECONDS));
                assertEquals("[]", FileUtils.read(context, "a"));
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // The sync also stores a positive "timeSync" value.
        assertTrue(Saver.readLong(context, "timeSync", 0) > 0);
    }

    @Test
    public void listIsNullWithoutACachedArray() {
        // With no cache file, neither a list nor a current country exists.
        assertNull(ServerData.getListCountry(context));
        assertNull(ServerData.getCountry(context));
        // Valid JSON that is not an array also gives no list.
        FileUtils.save(context, "a", "{\"not\": \"an array\"}");
        assertNull(ServerData.getListCountry(context));
    }

    @Test
    public void currentCountryIsTheSavedOneElseTheFirst() throws Exception {
        cacheStubList();
        // With no saved code, the first country is chosen.
        assertEquals("United States", ServerData.getCountry(context).getCountryLong());
        Saver.write(context, "current_country", "jp");
        assertEquals("Japan", ServerData.getCountry(context).getCountryLong());
        // "fr" is not in the stub list, so the choice falls back to the first country, "us".
        Saver.write(context, "current_country", "fr");
        assertEquals("us", ServerData.getCountry(context).getCountryShort());
    }

    @Test
    public void adapterShowsEachCountryInItsColoursAndReportsATap() throws Exception {
        List<Country> countries = cacheStubList();
        List<Country> tapped = new ArrayList<>();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new ListCountryAdapter(countries, tapped::add, Color.YELLOW, Color.BLUE));
        // A RecyclerView creates no rows until it is measured and laid out. At 480 by 800, all
        // three rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        // Child 2 is the third row, Japan. It shows the adapter's fourth argument as its text
        // colour and its third argument as the card background.
        CardView card = (CardView) list.getChildAt(2);
        TextView name = card.findViewById(R.id.tv_country);
        assertEquals("Japan", name.getText().toString());
        assertEquals(Color.BLUE, name.getCurrentTextColor());
        assertEquals(Color.YELLOW, card.getCardBackgroundColor().getDefaultColor());
        ImageView flag = card.findViewById(R.id.iv_flag);
        assertEquals(R.drawable.ic_list_jp, shadowOf(flag.getDrawable()).getCreatedFromResId());
        card.performClick();
        // A tap on the card hands that row's Country to the listener exactly once.
        assertEquals(List.of(countries.get(2)), tapped);
    }

    @Test
    public void flagIsTheCountrysDrawableElseTheAppIcon() {
        // The short code " DE " still finds ic_list_de, so surrounding spaces and upper case do
        // not stop the lookup. FR has no drawable, so its flag falls back to the default app icon.
        Country germany = new Country("", " DE ", "", "Germany", "", "", null);
        Country france = new Country("", "FR", "", "France", "", "", null);
        assertEquals(R.drawable.ic_list_de, shadowOf(germany.getFlag(context)).getCreatedFromResId());
        assertEquals(android.R.drawable.sym_def_app_icon, shadowOf(france.getFlag(context)).getCreatedFromResId());
    }

    @Test
    public void clockShowsTheTimeSinceItsStart() {
        ClockView clock = new ClockView(context);
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s and is shown as "01 : 02 : 05".
        clock.setTimeStart(System.currentTimeMillis() - 3725000);
        assertEquals("01 : 02 : 05", clock.getText().toString());
    }
}
