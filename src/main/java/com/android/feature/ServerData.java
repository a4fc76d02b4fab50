/*
 * Downloads the server list from a URL, caches the raw JSON text in a local file, and turns that
 * cached text into Country objects on request. syncData records the sync time and fetches on a
 * background thread, then posts an EventSync on EventBus so listeners can call getListCountry or
 * getCountry to read the fresh file. Reading never touches the network, so before the first
 * successful sync both readers return null.
 */
package com.android.feature;

import android.content.Context;
import android.util.Log;

import com.android.event.EventSync;
import com.android.model.Country;
import com.android.utils.FileUtils;
import com.google.gson.Gson;
import com.valtavo.vpnlib.Saver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ServerData {

    public synchronized static void syncData(Context context, String url) {
        // Saved before the request starts, so the timestamp marks an attempt, not a successful
        // download.
        Saver.write(context, "timeSync", System.currentTimeMillis());
        new Thread(() -> {
            try {
                String response = get(url);
                // A failed or empty response leaves the previously cached file untouched.
                if (response != null && !response.isEmpty())
                    FileUtils.save(context, "a", response);
                // Posted even when nothing was saved, but skipped when get throws an IOException.
                EventBus.getDefault().post(new EventSync());
                Log.d("ICT", "syncData: complete");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static String post(String url, String json) throws IOException {
        MediaType JSON = MediaType.get("application/json; charset=utf-8");

        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private static String get(String url) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = client.newCall(request).execute()) {
            // Non-2xx status codes give null rather than an exception, which syncData treats like
            // an empty body.
            if (!response.isSuccessful()) return null;
            return response.body().string();
        }
    }

    public static List<Country> getListCountry(Context context) {
        String rs = FileUtils.read(context, "a");
        if(rs == null || rs.isEmpty()) return null;
        try {

            JSONArray jsonArray = new JSONArray(rs);
            List<Country> data = new ArrayList<>();
            for(int i = 0; i < jsonArray.length(); i++) {
                // Each array element is converted to text and mapped onto Country by Gson, one
                // element at a time.
                data.add(new Gson().fromJson(jsonArray.getString(i), Country.class));
            }
            Log.d("ICT", "getListCountry: sync data success");
            return data;
        } catch (JSONException e) {
            // A malformed cache yields null, the same result as a missing one.
            e.printStackTrace();
        }
        return null;
    }

    public static Country getCountry(Context context) {
        List<Country> countries = getListCountry(context);
        if(countries == null || countries.isEmpty()) return null;
        // Defaults to "us" when no country has been saved; it is compared against the lowercased
        // country code.
        String value = Saver.readString(context, "current_country", "us");
        for(Country c : countries)
            if(c.getCountryShort().toLowerCase().equals(value)){
                return c;
            }
        // When the saved code matches no entry, the first server is returned; for example, saved
        // "de" with entries [us, jp] gives the us entry.
        return countries.get(0);
    }
}
