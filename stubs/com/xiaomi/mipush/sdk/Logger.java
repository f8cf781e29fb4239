/*
 * Stand-in for the push SDK's com.xiaomi.mipush.sdk.Logger, part of the push service stand-in
 * (see MiPushClient). Keeps the LoggerInterface the app sets; the stand-in logs every command and
 * every delivered or dropped message through it.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static final String TAG = "MiPush";
    private static volatile LoggerInterface logger;

    public static void setLogger(Context context, LoggerInterface newLogger) {
        logger = newLogger;
        if (newLogger != null) {
            newLogger.setTag(TAG);
        }
    }

    /** Writes one line to the logger the app set, if any. */
    static void log(String content) {
        LoggerInterface l = logger;
        if (l != null) {
            l.log(content);
        }
    }
}
