package com.dorvano.the.nature.healing;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, for the share text that falls back to it.
 */
public final class AppInfo
{
    /**
     * Only static methods; no instances.
     */
    private AppInfo() {
    }

    /** The key getAppName takes: the resource id of the application label. */
    public static int getNameId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text, not a resource.
        // getString(0) then throws, and getAppName falls back to the label.
        return context.getApplicationInfo().labelRes;
    }

    /** The string key names, or the application label when key is no string resource. */
    public static String getAppName(Context context, int key) {
        try {
            return context.getString(key);
        } catch (Resources.NotFoundException e) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
