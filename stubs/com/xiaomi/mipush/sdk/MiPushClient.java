package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the push service: there is none here, so registering only logs. */
public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPushClient", "registerPush " + appId + ": no push service on this machine");
    }
}
