/*
 * Holds one server entry as mapped by Gson from the cached list: address, country code and name,
 * score, speed and its configuration texts. Only getCountryShort normalizes its value, and getFlag
 * builds a drawable name from that normalized code.
 */
package com.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.android.utils.ResourceHelper;

import java.util.List;

public class Country {

    private final String ip;
    private final String countryShort;
    private final String score;
    private final String countryLong;
    private final String section;
    private final String speed;
    private final List<String> configDatas;

    public Country(String ip, String countryShort, String score, String countryLong, String section, String speed, List<String> configDatas) {
        this.ip = ip;
        this.countryShort = countryShort;
        this.score = score;
        this.countryLong = countryLong;
        this.section = section;
        this.speed = speed;
        this.configDatas = configDatas;
    }

    public String getIp() {
        return ip;
    }

    public String getCountryShort() {
        // Trims and lowercases, so " US " becomes "us", matching the lowercase comparison in
        // ServerData.getCountry and the drawable names.
        return countryShort.trim().toLowerCase();
    }

    public String getScore() {
        return score;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getSection() {
        return section;
    }

    public String getSpeed() {
        return speed;
    }

    /**
     * Returns only the first configuration; an empty list makes get throw.
     */
    public String getConfigDatas() { return configDatas.get(0);  }
	
    public Drawable getFlag(Context context) {
        // The resource name is built from the normalized code, for example ic_list_jp for "jp",
        // with the platform default app icon passed alongside it.
        return ResourceHelper.getDrawable(context, "ic_list_" + getCountryShort(), context.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
    }

}
