package com.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ResourceHelper {

    /**
     * The drawable of that name in the app's package, else the fallback.
     */
    public static Drawable getDrawable(Context context, String name, Drawable fallback) {
        // getIdentifier gives 0 when the package has no drawable of that name, so the fallback is
        // used then.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? fallback : ContextCompat.getDrawable(context, id);
    }
}
