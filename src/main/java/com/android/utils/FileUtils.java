/*
 * Saves and reads whole UTF-8 text files in the app's private storage. A save replaces what the
 * file held, and a read returns the file's text or null.
 */
package com.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text kept in the app's private files.
 */
public class FileUtils {

    public static void save(Context context, String name, String text) {
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed, so the caller cannot tell it from a successful one.
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no such file.
     */
    public static String read(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Any I/O error while reading gives null, not only a missing file.
            return null;
        }
    }
}
