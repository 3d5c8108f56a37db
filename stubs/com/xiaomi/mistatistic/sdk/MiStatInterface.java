package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the statistics service: there is none here, so nothing is recorded or sent. */
public class MiStatInterface {
    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i("MiStatInterface", "initialize " + appId + " " + channel + ": no statistics service here");
    }

    public static void setUploadPolicy(int policy, long interval) {
    }
}
