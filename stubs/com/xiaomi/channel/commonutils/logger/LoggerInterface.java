package com.xiaomi.channel.commonutils.logger;

/** Stand-in for the push service's logger type. */
public interface LoggerInterface {
    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
