package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

/** Stand-in for the push service's logging hook: the stand-in push service has nothing to log. */
public class Logger {
    public static void setLogger(Context context, LoggerInterface newLogger) {
    }
}
