/*
 * Keeps one lazily created instance holding the first Context passed to getInstance and its
 * ActivityManager; later calls return that instance and ignore their argument.
 */
package com.daldeza.samy.util;

import android.app.ActivityManager;
import android.content.Context;

public class MemUtil
{

    private static final String TAG = MemUtil.class.getSimpleName();
    private static MemUtil memUtil;
    private Context context;
    private ActivityManager activityManager;

    static public void analyze(String tag)
    {
    }

    private MemUtil(Context context)
    {
        this.context = context;
        // The system service is fetched once here, at creation.
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

    }

    public final static MemUtil getInstance(Context context)
    {
        if (memUtil == null) {
            memUtil = new MemUtil(context);
        }
        return memUtil;
    }



}
